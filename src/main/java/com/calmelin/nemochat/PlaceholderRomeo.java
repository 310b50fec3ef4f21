/*
 * An empty abstract class that declares no fields, methods or constructors.
 */
package com.calmelin.nemochat;

public abstract class PlaceholderRomeo {}

/*
 * Declares an empty abstract class hierarchy: seven subclasses of SpanTypeEight, none with
 * members, so they serve only as types. Classes nested in an interface are implicitly public and
 * static.
 */
package app.accessibility;

public interface SpanTypes {

    public abstract class SpanTypeEight {
    }

    public abstract class SpanTypeFive extends SpanTypeEight {
    }

    public abstract class SpanTypeFour extends SpanTypeEight {
    }

    public abstract class SpanTypeOne extends SpanTypeEight {
    }

    public abstract class SpanTypeSeven extends SpanTypeEight {
    }

    public abstract class SpanTypeSix extends SpanTypeEight {
    }

    public abstract class SpanTypeThree extends SpanTypeEight {
    }

    public abstract class SpanTypeTwo extends SpanTypeEight {
    }
}

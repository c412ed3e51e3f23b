package app.resources;

public final class ResourceIds {

    public static final class ItemIds {
        /**
         * A compile-time constant, so other classes inline its value.
         */
        public static final int value = 2131296640;
    }
}

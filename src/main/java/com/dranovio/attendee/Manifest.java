package com.dranovio.attendee;

/**
 * Holds the C2D_MESSAGE permission name.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Checks against this permission must use this exact string.
         */
        public static final String C2D_MESSAGE = "com.dranovio.csattendee.e191.permission.C2D_MESSAGE";
    }
}

package com.velbetec.speechtrainer.sp;

/**
 * Contains permissions used by VelbeTec code.
 *
 */
public final class Manifest
{
    public static final class permission
    {
        /**
         * Permission name for C2D messages. It is compared by exact string.
         */
        public static final String C2D_MESSAGE = "com.velbetec.speechtrainer.sp.permission.C2D_MESSAGE";
    }
}

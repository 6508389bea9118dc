package com.a.a;

import java.io.File;

/** Stand-in for the Box SDK's user: the space of the Box folder's disk and the bytes stored. */
public class s {

    private final b api;

    private s(b api) {
        this.api = api;
    }

    /** The connection's user. */
    public static s a(b api) {
        return new s(api);
    }

    public a_2 a() {
        File root = api.root();
        return new a_2(root.getTotalSpace(), j.size(root));
    }

    /** Stand-in for the user's info: space amount and space used. */
    public static class a_2 {

        private final long amount;
        private final long used;

        a_2(long amount, long used) {
            this.amount = amount;
            this.used = used;
        }

        public long d() {
            return amount;
        }

        public long e() {
            return used;
        }
    }
}

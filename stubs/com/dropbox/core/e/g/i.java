// Stand-in for the Dropbox SDK space usage used under this name, measured on the local Dropbox folder.
package com.dropbox.core.e.g;

public class i {

    private final long used;
    private final Allocation allocation;

    i(long used, long allocated) {
        this.used = used;
        this.allocation = new Allocation(allocated);
    }

    /** Bytes used. */
    public long a() {
        return used;
    }

    public Allocation b() {
        return allocation;
    }

    public static class Allocation {

        private final long allocated;

        Allocation(long allocated) {
            this.allocated = allocated;
        }

        /** The account's own allocation. */
        public Individual b() {
            return new Individual(allocated);
        }
    }

    public static class Individual {

        private final long allocated;

        Individual(long allocated) {
            this.allocated = allocated;
        }

        /** Bytes allocated. */
        public long a() {
            return allocated;
        }
    }
}

// Stand-in for androidx.work (work-runtime 2.x is AndroidX and clashes with support 28): the Constraints the code builds.
package androidx.work;

public final class Constraints {
    final NetworkType requiredNetworkType;
    final boolean requiresBatteryNotLow;

    Constraints(Builder builder) {
        requiredNetworkType = builder.requiredNetworkType;
        requiresBatteryNotLow = builder.requiresBatteryNotLow;
    }

    public static final class Builder {
        /**
         * This is null until set in this stub, whereas WorkManager's Builder starts from
         * NetworkType.NOT_REQUIRED.
         */
        private NetworkType requiredNetworkType;
        private boolean requiresBatteryNotLow;

        public Builder setRequiredNetworkType(NetworkType networkType) {
            requiredNetworkType = networkType;
            return this;
        }

        public Builder setRequiresBatteryNotLow(boolean requiresBatteryNotLow) {
            this.requiresBatteryNotLow = requiresBatteryNotLow;
            return this;
        }

        public Constraints build() {
            return new Constraints(this);
        }
    }
}

/*
 * Names the rules by which a client chooses a pool for each send. Each constant is a factory whose
 * create method builds the Client subclass for that rule from the given builder.
 */
package cn.lanriza.api.net.picker;

import cn.lanriza.api.net.Client;
import cn.lanriza.api.net.ClientBuilder;

/**
 * The rule by which a client picks a pool for each send.
 */
public enum Picker {
    FIRST {
        @Override
        public Client create(ClientBuilder builder) {
            return new FirstPickerClient(builder);
        }
    },
    RANDOM {
        @Override
        public Client create(ClientBuilder builder) {
            return new RandomPickerClient(builder);
        }
    },
    /**
     * The constant's name is exactly RoundRobin, so lookups by name, such as Picker.valueOf, must
     * use that case.
     */
    RoundRobin {
        @Override
        public Client create(ClientBuilder builder) {
            return new RoundRobinPickerClient(builder);
        }
    },
    LEAST_ACTIVE {
        @Override
        public Client create(ClientBuilder builder) {
            return new LeastActivePickerClient(builder);
        }
    };

    public abstract Client create(ClientBuilder builder);
}

package cn.quatatec.rocketmq.spring.core;

/**
 * A message delay, by the level number that RocketMQ's default delay table
 * "1s 5s 10s 30s 1m 2m 3m 4m 5m 6m 7m 8m 9m 10m 20m 30m 1h 2h" gives it.
 */
public enum MessageDelayLevel {
    /**
     * Levels 1 to 4 (1s to 30s) have no constant here; each name must match its level in the
     * table.
     */
    _1m(5), _2m(6), _3m(7), _4m(8), _5m(9), _6m(10), _7m(11), _8m(12), _9m(13), _10m(14),
    _20m(15), _30m(16), _1h(17), _2h(18);

    private final int level;

    MessageDelayLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}

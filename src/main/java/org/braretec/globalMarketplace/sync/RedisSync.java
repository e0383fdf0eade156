/*
 * Listens on a Redis pub/sub channel from a dedicated background thread and publishes messages to
 * the same channel. start launches runSubscriber once; it opens its own connection and blocks in
 * subscribe until stop unsubscribes it. The running flag and the volatile subscriber reference are
 * the state shared between the caller's thread and the subscriber thread. Each message received on
 * the channel is handed to the Bukkit main thread and logged there.
 */
package org.braretec.globalMarketplace.sync;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bukkit.Bukkit;
import org.braretec.globalMarketplace.GlobalMarketplacePlugin;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

public class RedisSync {

    private final String host;
    private final int port;
    private final String password;
    private final String channel;
    private ExecutorService executor;
    private Future<?> subscriberTask;
    private volatile boolean running;
    private volatile JedisPubSub subscriber;

    public RedisSync(String host, int port, String password, String channel) {
        this.host = host;
        this.port = port;
        this.password = password;
        this.channel = channel;
    }

    public void start() {
        // A second start while the flag is still set is ignored, leaving the existing subscriber
        // in place.
        if (running) return;
        running = true;
        executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "GM-Redis-Subscriber"));
        subscriberTask = executor.submit(this::runSubscriber);
    }

    public void stop() {
        // The flag is cleared first. cancel(true) and shutdownNow both interrupt the subscriber
        // thread, but an interrupt does not end the blocking subscribe; unsubscribing does.
        running = false;
        if (subscriber != null && subscriber.isSubscribed()) {
            subscriber.unsubscribe();
        }
        if (subscriberTask != null) {
            subscriberTask.cancel(true);
        }
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    public void publish(String message) {
        // Each publish opens, authenticates and closes a connection of its own. Failures are only
        // logged as a warning, so callers never see an exception.
        try (Jedis jedis = new Jedis(host, port)) {
            if (password != null && !password.isEmpty()) {
                jedis.auth(password);
            }
            jedis.publish(channel, message);
        } catch (Exception e) {
            GlobalMarketplacePlugin.getInstance().getLogger().warning("Redis publish failed: " + e.getMessage());
        }
    }

    private void runSubscriber() {
        try (Jedis jedis = new Jedis(host, port)) { // Note: This connection will be blocked in pubsub mode.
            if (password != null && !password.isEmpty()) {
                jedis.auth(password);
            }
            JedisPubSub sub = new JedisPubSub() {
                @Override
                public void onMessage(String ch, String message) {
                    // Messages from any other channel name are dropped here.
                    if (!channel.equals(ch)) return;
                    // Run on main thread to safely interact with Bukkit
                    Bukkit.getScheduler().runTask(GlobalMarketplacePlugin.getInstance(), () -> {
                        // Messages are only logged.
                        GlobalMarketplacePlugin.getInstance().getLogger().fine("Redis sync msg: " + message);
                    });
                }
            };
            // The subscriber is stored before the blocking subscribe call so that stop, running on
            // another thread, can reach it and unsubscribe.
            subscriber = sub;
            jedis.subscribe(sub, channel);
        } catch (Exception e) {
            // Any connection or subscribe error ends the task after this warning. Because the
            // running flag stays set, stop must be called before start can subscribe again.
            GlobalMarketplacePlugin.getInstance().getLogger().warning("Redis subscribe error: " + e.getMessage());
        }
    }
}

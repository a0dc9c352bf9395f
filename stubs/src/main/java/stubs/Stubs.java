/*
 * Stand-ins for the servers the SMS service needs that this machine doesn't run, in one process on 127.0.0.1:
 * MongoDB (mongo-java-server, memory backend, port 27017), RocketMQ (its real name server on 9876 and broker on
 * 10911, store in a temporary folder, topics auto-created) and an SMS gateway stand-in (see Gateway).
 */
package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import java.nio.file.Files;
import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * Starts MongoDB, the RocketMQ name server, the broker that registers with it, then the gateway,
 * and adds a shutdown hook that stops them in reverse order.
 */
public class Stubs {

    public static void main(String[] args) throws Exception {
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        System.setProperty("rocketmq.client.logUseSlf4j", "true");
        System.setProperty("tls.server.mode", "disabled");

        // Data lives only in this process's memory and is lost at exit, unlike a real MongoDB
        // server, which keeps it on disk.
        MongoServer mongo = new MongoServer(new MemoryBackend());
        mongo.bind("127.0.0.1", 27017);

        String home = Files.createTempDirectory("rocketmq").toString();
        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(home + "/kvConfig.json");
        namesrvConfig.setConfigStorePath(home + "/namesrv.properties");
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(9876);
        NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
        namesrv.initialize();
        namesrv.start();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setNamesrvAddr("127.0.0.1:9876");
        brokerConfig.setAutoCreateTopicEnable(true);
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(10911);
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(home + "/store");
        storeConfig.setStorePathCommitLog(home + "/store/commitlog");
        storeConfig.setMappedFileSizeCommitLog(64 * 1024 * 1024);
        BrokerController broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
        broker.initialize();
        broker.start();

        Gateway gateway = Gateway.start(Integer.getInteger("gateway.port", 8089), System.getProperty("gateway.file", "sms-outbox.txt"));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            gateway.stop();
            broker.shutdown();
            namesrv.shutdown();
            mongo.shutdown();
        }));
        System.out.println("stubs up: mongodb 27017, rocketmq 9876/10911, sms gateway " + gateway.port());
    }
}

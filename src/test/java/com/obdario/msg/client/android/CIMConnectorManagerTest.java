package com.obdario.msg.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.NetworkInfo;
import android.os.Looper;

import backend.ImServer;

import com.obdario.msg.nio.constant.CIMConstant;
import com.obdario.msg.nio.filter.ClientMessageDecoder;
import com.obdario.msg.nio.filter.ServerMessageCodecFactory;
import com.obdario.msg.nio.mutual.Message;
import com.obdario.msg.nio.mutual.ReplyBody;
import com.obdario.msg.nio.mutual.SentBody;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilter.NextFilter;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CIMConnectorManagerTest {

    private final List<Object> events = new ArrayList<>();
    private final List<Object> out = new ArrayList<>();
    private final ProtocolDecoderOutput output = new ProtocolDecoderOutput() {
        public void write(Object message) { out.add(message); }
        public void flush(NextFilter next, IoSession s) { }
    };
    private ImServer server;
    private CIMConnectorManager manager;
    private final OnCIMMessageListener listener = new OnCIMMessageListener() {
        public void onConnectionSuccessful() {
            events.add(Looper.myLooper() == Looper.getMainLooper() ? "connected" : "connected off the main thread");
        }
        public void onConnectionFailed(Exception e) { events.add(e); }
        public void onConnectionClosed() { events.add("closed"); }
        public void onExceptionCaught(Throwable t) { events.add(t); }
        public void onMessageReceived(Message m) { events.add(m); }
        public void onReplyReceived(ReplyBody r) { events.add(r); }
        public void onSentSuccessful(SentBody b) { }
        public void onSentFailed(Exception e, SentBody b) { events.add(e); }
        public void onNetworkChanged(NetworkInfo i) { }
    };

    @After
    public void tearDown() {
        if (manager != null) {
            manager.removeMessageListener(listener);
            manager.close();
        }
        if (server != null) {
            server.stop();
        }
    }

    /** Idles the main looper until the condition holds (callbacks must arrive on the main thread). */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out; events " + events);
    }

    private ReplyBody reply(String key) {
        for (Object e : events) {
            if (e instanceof ReplyBody && key.equals(((ReplyBody) e).getKey())) {
                return (ReplyBody) e;
            }
        }
        return null;
    }

    private static SentBody body(String key) {
        SentBody body = new SentBody();
        body.setKey(key);
        return body;
    }

    @Test
    public void authHeartbeatAndPushOverTheLink() throws Exception {
        server = new ImServer(0);
        server.start();
        manager = CIMConnectorManager.getManager(RuntimeEnvironment.getApplication());
        manager.registerMessageListener(listener);
        manager.connect("127.0.0.1", server.getPort());
        await(() -> events.contains("connected"));

        SentBody auth = body(CIMConstant.RequestKey.CLIENT_AUTH);
        auth.put("account", "42");
        auth.put("deviceId", "d1");
        auth.put("channel", "android");
        manager.send(auth);
        await(() -> reply(CIMConstant.RequestKey.CLIENT_AUTH) != null);
        assertEquals("200", reply(CIMConstant.RequestKey.CLIENT_AUTH).getCode());
        IoSession bound = server.getSessionManager().getSession("42");
        assertNotNull(bound);

        manager.send(body(CIMConstant.RequestKey.CLIENT_HEARTBEAT));
        await(() -> reply(CIMConstant.RequestKey.CLIENT_HEARTBEAT) != null);
        assertEquals("200", reply(CIMConstant.RequestKey.CLIENT_HEARTBEAT).getCode());
        assertNotNull(bound.getAttribute("heartbeat"));

        Message message = new Message();
        message.setType("0");
        message.setSenderUserid(7);
        message.setReceiverUserid(42);
        message.setSender("%E5%B0%8F%E7%BA%A2");
        message.setLogo("http://img.example/7.jpg?a=1&b=2");
        message.setContent("%E4%BD%A0%E5%A5%BD+%3C%3E");
        message.setTimestamp(1400000000L);
        message.setFile("");
        assertTrue(server.push("42", message));
        assertTrue(!server.push("43", message));
        await(() -> events.stream().anyMatch(e -> e instanceof Message));
        Message got = (Message) events.stream().filter(e -> e instanceof Message).findFirst().get();
        assertEquals("0", got.getType());
        assertEquals(7, got.getSenderUserid());
        assertEquals(42, got.getReceiverUserid());
        assertEquals("%E5%B0%8F%E7%BA%A2", got.getSender());
        assertEquals("http://img.example/7.jpg?a=1&b=2", got.getLogo());
        assertEquals("%E4%BD%A0%E5%A5%BD+%3C%3E", got.getContent());
        assertEquals(1400000000L, got.getTimestamp());
        assertEquals("", got.getFile());
    }

    @Test
    public void decoderSplitsFramesAndJoinsAFrameSplitAcrossReads() throws Exception {
        ReplyBody first = new ReplyBody();
        first.setKey("a");
        first.getData().put("n", "1");
        Message second = new Message();
        second.setContent("x");
        byte[] a = (first + "\b" + second + "\b").getBytes(StandardCharsets.UTF_8);
        byte[] b = ("<reply><key>b</key><code>200</code><data/></reply>\b").getBytes(StandardCharsets.UTF_8);

        ClientMessageDecoder decoder = new ClientMessageDecoder();
        decoder.setTransportMetadataFragmentation(false); // keep leftovers as a socket session does
        DummySession session = new DummySession();
        decoder.decode(session, IoBuffer.wrap(a), output);
        decoder.decode(session, IoBuffer.wrap(b, 0, 10), output);
        assertEquals(2, out.size());
        decoder.decode(session, IoBuffer.wrap(b, 10, b.length - 10), output);

        assertEquals(3, out.size());
        assertEquals("1", ((ReplyBody) out.get(0)).getData().get("n"));
        assertEquals("x", ((Message) out.get(1)).getContent());
        assertEquals("b", ((ReplyBody) out.get(2)).getKey());
    }

    /** Server side: each session's decoder keeps its own unfinished frame until the rest arrives. */
    @Test
    public void serverDecoderKeepsEachSessionsSplitFrame() throws Exception {
        SentBody auth = body(CIMConstant.RequestKey.CLIENT_AUTH);
        auth.put("account", "42");
        byte[] a = (auth + "\b").getBytes(StandardCharsets.UTF_8);
        byte[] b = (body(CIMConstant.RequestKey.CLIENT_HEARTBEAT) + "\b").getBytes(StandardCharsets.UTF_8);
        ServerMessageCodecFactory codec = new ServerMessageCodecFactory();
        DummySession one = new DummySession();
        DummySession two = new DummySession();
        codec.getDecoder(one).decode(one, IoBuffer.wrap(a, 0, 30), output);
        codec.getDecoder(two).decode(two, IoBuffer.wrap(b, 0, 30), output);
        assertEquals(0, out.size());
        codec.getDecoder(one).decode(one, IoBuffer.wrap(a, 30, a.length - 30), output);
        codec.getDecoder(two).decode(two, IoBuffer.wrap(b, 30, b.length - 30), output);

        assertEquals(2, out.size());
        assertEquals("42", ((SentBody) out.get(0)).getData().get("account"));
        assertEquals(CIMConstant.RequestKey.CLIENT_HEARTBEAT, ((SentBody) out.get(1)).getKey());
    }
}

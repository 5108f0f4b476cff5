/*
 * Stand-in for the UI engine's messenger, which is not part of this project. It keeps the app's
 * handlers by channel name and sends the app's messages to the Dart side that the host attached;
 * with none attached each message is answered null, as the engine does when nothing listens.
 */
package messaging;

import channels.CallResult;
import channels.ChannelCall;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Messenger {
    /** The UI's side of the channels, as a host (the example, a test) plays it. */
    public interface DartSide {
        void receive(String channel, Object message, ReplyHandler reply);
    }

    private final Map<String, Object> handlers = new ConcurrentHashMap<>();
    public volatile DartSide dart;

    public void setCallHandler(String channel, CallHandler handler) {
        // A null handler throws here, since ConcurrentHashMap takes no null values, whereas the
        // engine's channels take null to remove a handler.
        handlers.put(channel, handler);
    }

    public void setMessageHandler(String channel, MessageHandler handler) {
        handlers.put(channel, handler);
    }

    /** From the app to the UI. */
    public void send(String channel, Object message, ReplyHandler reply) {
        DartSide side = dart;
        if (side == null) {
            reply.reply(null);
        } else {
            side.receive(channel, message, reply);
        }
    }

    /** A method call from the UI; a channel without a handler answers notImplemented. */
    public void invokeMethod(String channel, String method, Object arguments, CallResult result) {
        Object handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            ((CallHandler) handler).onCall(new ChannelCall(method, arguments, null), result);
        }
    }

    /** A message from the UI; a channel without a handler answers null. */
    public void post(String channel, Object message, ReplyHandler reply) {
        Object handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
        } else {
            ((MessageHandler) handler).onMessage(message, new ChannelCall(message, null, reply));
        }
    }
}

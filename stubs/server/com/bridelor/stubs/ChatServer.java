// Stand-in for the chat club's socket.io server: user names, rooms with their member counts, messages to a room.
package com.bridelor.stubs;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;
import com.corundumstudio.socketio.listener.DisconnectListener;
import com.corundumstudio.socketio.listener.MultiTypeEventListener;
import com.corundumstudio.socketio.namespace.Namespace;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChatServer {

    private final SocketIOServer mServer;
    private final int mPort;

    private ChatServer(int port) {
        mPort = port;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        mServer = new SocketIOServer(config);
        mServer.addEventListener("setUsername", String.class, new DataListener<String>() {
            @Override
            public void onData(SocketIOClient client, String name, AckRequest ack) {
                client.set("name", name);
                client.sendEvent("yourusername", name);
            }
        });
        mServer.addEventListener("subscribe", String.class, new DataListener<String>() {
            @Override
            public void onData(SocketIOClient client, String room, AckRequest ack) {
                client.joinRoom(room);
                sendRoomList();
            }
        });
        mServer.addEventListener("unsubscribe", String.class, new DataListener<String>() {
            @Override
            public void onData(SocketIOClient client, String room, AckRequest ack) {
                client.leaveRoom(room);
                sendRoomList();
            }
        });
        mServer.addMultiTypeEventListener("send", new MultiTypeEventListener() {
            @Override
            public void onData(SocketIOClient client, MultiTypeArgs args, AckRequest ack) {
                String room = args.first();
                mServer.getRoomOperations(room).sendEvent("message", room, client.get("name"), System.currentTimeMillis(), args.second());
            }
        }, String.class, String.class);
        mServer.addDisconnectListener(new DisconnectListener() {
            @Override
            public void onDisconnect(SocketIOClient client) {
                sendRoomList();
            }
        });
    }

    public static ChatServer start(int port) throws IOException {
        if (port == 0) {
            ServerSocket socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
            port = socket.getLocalPort();
            socket.close();
        }
        ChatServer chat = new ChatServer(port);
        chat.mServer.start();
        return chat;
    }

    public int port() {
        return mPort;
    }

    public int clients() {
        return mServer.getAllClients().size();
    }

    public void stop() {
        mServer.stop();
    }

    // "roomlist" to everyone: [{"name": room, "count": members}] for each room with members
    private void sendRoomList() {
        List<Map<String, Object>> rooms = new ArrayList<>();
        for (String room : ((Namespace) mServer.getNamespace(Namespace.DEFAULT_NAME)).getRooms()) {
            if (room.isEmpty()) continue;
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", room);
            entry.put("count", mServer.getRoomOperations(room).getClients().size());
            rooms.add(entry);
        }
        mServer.getBroadcastOperations().sendEvent("roomlist", rooms);
    }
}

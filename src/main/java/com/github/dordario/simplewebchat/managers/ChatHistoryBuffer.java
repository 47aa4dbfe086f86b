/*
 * Keeps the latest chat and system messages, oldest first, for new web sessions. The capacity is
 * read from its supplier on every add, so a changed chat-history-size applies to the next message;
 * updateCapacity trims to a new capacity at once. All access is synchronized on the buffer.
 */
package com.github.dordario.simplewebchat.managers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;

public class ChatHistoryBuffer {
    private final IntSupplier capacity;
    private final ArrayDeque<WebServerManager.ChatMessage> messages = new ArrayDeque<>();

    public ChatHistoryBuffer(IntSupplier capacity) {
        this.capacity = capacity;
    }

    public synchronized void addMessage(WebServerManager.ChatMessage message) {
        messages.addLast(message);
        trimTo(capacity.getAsInt());
    }

    public void addMessage(String sender, String message, long timestamp) {
        addMessage(new WebServerManager.ChatMessage(sender, message, timestamp));
    }

    public void addEvent(String type, String event, String message, long timestamp) {
        addMessage(new WebServerManager.ChatMessage(type, event, null, message, timestamp));
    }

    public synchronized List<WebServerManager.ChatMessage> getSnapshot() {
        return new ArrayList<>(messages);
    }

    public synchronized void clear() {
        messages.clear();
    }

    public synchronized void updateCapacity(int newCapacity) {
        trimTo(newCapacity);
    }

    private void trimTo(int max) {
        while (messages.size() > Math.max(max, 0)) {
            messages.removeFirst();
        }
    }

    /** {"type":"history","messages":[...]}, each entry shaped as the live chat or system payload. */
    public String toJson() {
        JsonArray array = new JsonArray();
        for (WebServerManager.ChatMessage message : getSnapshot()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", message.id());
            entry.addProperty("type", message.type());
            if (message.sender() != null) entry.addProperty("sender", message.sender());
            if (message.event() != null) entry.addProperty("event", message.event());
            entry.addProperty("message", message.message());
            entry.addProperty("timestamp", message.timestamp());
            array.add(entry);
        }
        JsonObject json = new JsonObject();
        json.addProperty("type", "history");
        json.add("messages", array);
        return json.toString();
    }
}

/*
 * Separates binary payloads from a packet's JSON data for sending, and puts them back on receipt.
 * encode walks the data tree and replaces each byte[] with a placeholder object holding
 * "_placeholder": true and its index "num" in a collected list. It returns the packet together
 * with that array of binaries. decode walks the tree and swaps each placeholder for the buffer at
 * its index. Both overwrite the data and attachmentCount fields of the Packet passed in.
 */
package app.packet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PacketSerializer {
    private static final Logger LOG = Logger.getLogger(PacketSerializer.class.getName());

    // Replaces byte arrays with numbered placeholders and collects them in attachments.
    private static Object extractBinary(Object data, List<byte[]> attachments){
        if(data == null){
            return null;
        }
        if(data instanceof byte[]){
            JSONObject jsonObject = new JSONObject();
            try{
                jsonObject.put("_placeholder", true);
                // The index is the list size before the add, so binaries are numbered 0, 1, 2 in
                // traversal order; for data ["x", bytes, bytes] the placeholders get num 0 and 1.
                jsonObject.put("num", attachments.size());
            }
            catch(JSONException e){
                LOG.log(Level.WARNING, "An error occured while putting data to JSONObject", e);
                // If any step of building a node fails, that whole node, container or placeholder,
                // becomes null in the output, and the error is logged.
                return null;
            }
            attachments.add((byte[])data);
            return jsonObject;
        }
        else if(data instanceof JSONArray){
            // Containers are copied into new JSONArray and JSONObject instances, so the caller's
            // JSON tree is not modified.
            JSONArray array = new JSONArray();
            JSONArray data2 = (JSONArray)data;
            int len = data2.length();
            for(int i = 0; i < len; i++){
                try{
                    array.put(i, extractBinary(data2.get(i), attachments));
                }
                catch(JSONException e){
                    LOG.log(Level.WARNING, "An error occured while putting packet data to JSONObject", e);
                    return null;
                }
            }
            return array;
        }
        else if(data instanceof JSONObject){
            JSONObject obj = new JSONObject();
            JSONObject data2 = (JSONObject)data;
            for(Iterator<String> it = data2.keys(); it.hasNext();){
                String key = it.next();
                try{
                    obj.put(key, extractBinary(data2.get(key), attachments));
                }
                catch(JSONException e){
                    LOG.log(Level.WARNING, "An error occured while putting data to JSONObject", e);
                    return null;
                }
            }
            return obj;
        }

        // Strings, numbers, booleans and other non-container values pass through unchanged.
        return data;
    }

    // Puts the attachments back in place of their placeholders.
    private static Object restoreBinary(Object data, byte[][] attachments){
        if(data instanceof JSONArray){
            JSONArray array = (JSONArray)data;
            int len = array.length();
            for(int i = 0; i < len; i++){
                try{
                    // Unlike extraction, restoring writes into the received containers in place.
                    array.put(i, restoreBinary(array.get(i), attachments));
                }
                catch(JSONException e){
                    LOG.log(Level.WARNING, "An error occured while putting packet data to JSONObject", e);
                    return null;
                }
            }
        }
        else if(data instanceof JSONObject){
            JSONObject object = (JSONObject)data;
            // optBoolean returns false when the key is absent, so ordinary objects are walked
            // recursively rather than replaced.
            if(object.optBoolean("_placeholder")){
                int num = object.optInt("num", -1);
                // A num that is missing (default -1) or out of range becomes null; with two
                // buffers, num 2 yields null.
                return 0 <= num && num < attachments.length ? attachments[num] : null;
            }
            else{
                for(Iterator<String> it = object.keys(); it.hasNext();){
                    String key = it.next();
                    try{
                        object.put(key, restoreBinary(object.get(key), attachments));
                    }
                    catch(JSONException e){
                        LOG.log(Level.WARNING, "An error occured while putting data to JSONObject", e);
                        return null;
                    }
                }
            }
        }

        return data;
    }

    public static Encoded encode(Packet packet){
        List<byte[]> buffers = new ArrayList<byte[]>();
        packet.data = extractBinary(packet.data, buffers);
        packet.attachmentCount = buffers.size();
        Encoded encoded = new Encoded();
        encoded.packet = packet;
        // The buffers array must keep this order, because decode looks each one up by its num
        // index.
        encoded.binaries = buffers.toArray(new byte[buffers.size()][]);
        return encoded;
    }

    public static Packet decode(Packet packet, byte[][] buffers){
        packet.data = restoreBinary(packet.data, buffers);
        // -1 marks a packet as already decoded, whereas encode stores the real count.
        packet.attachmentCount = -1;
        return packet;
    }

    public static class Encoded {
        public Packet packet;
        public byte[][] binaries;
    }
}

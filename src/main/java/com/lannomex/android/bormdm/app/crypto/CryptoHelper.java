/*
 * Provides end-to-end encryption between this user and stored contacts using Curve25519 key
 * agreement. The own key pair is generated lazily and kept in preferences. For each message or
 * file, the peer's public key is looked up in the contact queue and combined with the own private
 * key into a shared secret. That secret goes through HKDF to give the encryption and MAC keys
 * MessageCipher uses. Text messages carry a version and a type byte and files carry one version
 * byte, which the decrypt methods strip and check.
 */
package com.lannomex.android.bormdm.app.crypto;

import android.content.Context;
import android.util.Base64;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.lannomex.android.bormdm.app.contacts.Contact;

import encoding.KeyEncoding;
import encoding.MessageCipher;
import app.queue.QueueStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.mozilla.android.sync.crypto.HKDF;
import org.whispersystems.curve25519.Curve25519;
import org.whispersystems.curve25519.Curve25519KeyPair;

/**
 * CryptoHelper handles creating keys, encrypting, and decrypting messages.
 */
public class CryptoHelper {

    private final PreferenceStore preferences;
    private final Context context;
    /**
     * Both constants feed every HKDF derivation. Changing either one gives different keys, so
     * anything encrypted before the change could no longer be decrypted.
     */
    private static final byte[] hkdfInfo = "securechat-v1".getBytes(); //Do not change me!!!
    private static final byte[] hkdfSalt = "securechat-v1-salt".getBytes(); //Do not change me!!!

    public CryptoHelper(Context context) {

        this.context = context;
        this.preferences = new PreferenceStore(context);
    }

    /**
     * Decodes both keys with KeyEncoding, computes the Curve25519 agreement and re-encodes it as
     * text. On a decode IOException it logs the error and returns null.
     */
    private String computeSharedSecret(String stringPrivateKey, String stringPublicKey) {
        try {
            Curve25519 cipher = Curve25519.getInstance(Curve25519.BEST);
            byte[] bytePublicKey = KeyEncoding.decode(stringPublicKey);
            byte[] bytePrivateKey = KeyEncoding.decode(stringPrivateKey);
            byte[] sharedSecret = cipher.calculateAgreement(bytePublicKey, bytePrivateKey);
            String result = KeyEncoding.encode(sharedSecret);
            return result;
        } catch (IOException e) {
            AppLogger.e("CryptoHelper", "IOException", e);
        }
        return null;
    }

    /**
     * @param userName   Contact user name to find
     * @param deviceUdid If there is deviceUdid, search only with deviceUdid.
     * @return Contact if user is found on the Contact database.
     */
    private Contact findContact(String userName, String deviceUdid) {
        // Scans every queued contact and returns the first match. When a device UDID is given the
        // user name is ignored, so two devices of one user resolve to different contacts.
        for (Contact contact : new QueueStore(context).contactsQueue().getAllQueuedItems()) {
            if (deviceUdid != null) {
                if (deviceUdid.equals(contact.getDeviceUDID())) {
                    return contact;
                }
            } else {
                if (contact.getUserName().equals(userName)) {
                    return contact;
                }
            }
        }
        return null;
    }

    private Curve25519KeyPair generateKeyPair() {
        Curve25519 cipher = Curve25519.getInstance(Curve25519.BEST);
        return cipher.generateKeyPair();
    }

    /**
     * Runs HKDF-extract with the fixed salt, then expands to 64 bytes with the fixed info. The
     * encryption key is bytes 0 to 31 of that output.
     */
    private byte[] deriveEncryptionKey(String sharedSecret) throws IOException {
        byte[] derivedMaterial = HKDF.hkdfExpand(HKDF.hkdfExtract(hkdfSalt, KeyEncoding.decode(sharedSecret)), hkdfInfo, 64);
        byte[] derivedEncryptionKey = new byte[32];
        System.arraycopy(derivedMaterial, 0, derivedEncryptionKey, 0, 32);
        return derivedEncryptionKey;
    }

    private byte[] deriveMacKey(String sharedSecret) throws IOException {
        byte[] derivedMaterial = HKDF.hkdfExpand(HKDF.hkdfExtract(hkdfSalt, KeyEncoding.decode(sharedSecret)), hkdfInfo, 64);
        byte[] derivedMacKey = new byte[32];
        // Copies bytes 31 to 62 of the same 64-byte output. Both the encrypt and decrypt paths
        // call this method, so they derive the same MAC key.
        System.arraycopy(derivedMaterial, 31, derivedMacKey, 0, 32);
        return derivedMacKey;
    }

    /**
     * Checks run in this order: own private key (KeysNotCreatedException), then contact lookup
     * (ContactNotFoundException), then the contact's public key (PublicKeyNotFoundException). The
     * shared secret is computed only when all three exist.
     */
    private String getSharedKey(String userName, String deviceUdid) throws ContactNotFoundException, PublicKeyNotFoundException, KeysNotCreatedException {

        String myPrivateKey = preferences.getPrivateKey();
        if (null == myPrivateKey) {
            throw new KeysNotCreatedException();
        } else {
            Contact contact = findContact(userName, deviceUdid);
            if (null == contact) {
                throw new ContactNotFoundException();
            } else {
                String recipientPublicKey = contact.getPublicKey();
                AppLogger.d("CryptoHelper", "public key of " + userName + " is: " + recipientPublicKey);
                if (null == recipientPublicKey) {
                    throw new PublicKeyNotFoundException();
                } else {
                    String sharedSecret = computeSharedSecret(myPrivateKey, recipientPublicKey);
                    return sharedSecret;
                }
            }
        }
    }

    /**
     * Overwrites any stored pair and records the creation time in milliseconds.
     */
    private void generateAndStoreKeys() {
        Curve25519KeyPair keyPair = generateKeyPair();
        preferences.setPrivateKey(KeyEncoding.encode(keyPair.getPrivateKey()));
        preferences.setPublicKey(KeyEncoding.encode(keyPair.getPublicKey()));
        preferences.setPrivateKeyCreateTime(new Date().getTime());
    }

    // Returns a File
    public File decryptFile(File file, String userFrom, String userTo, String deviceUdid) throws IOException, PublicKeyNotFoundException, ContactNotFoundException, InvalidTextMessageTypeException, KeysNotCreatedException {
        String sharedKeyName;
        // The secret is always shared with the other party. If this user sent the file the peer is
        // userTo, otherwise it is userFrom, and the same deviceUdid is used for the lookup either
        // way.
        if (userFrom.equals(preferences.getUserName())) {
            sharedKeyName = getSharedKey(userTo, deviceUdid);
        } else {
            sharedKeyName = getSharedKey(userFrom, deviceUdid);
        }
        byte[] derivedEncryptionKey = deriveEncryptionKey(sharedKeyName);
        byte[] derivedMacKey = deriveMacKey(sharedKeyName);

        MessageCipher messageCipher = new MessageCipher();
        RandomAccessFile downloadedFile = new RandomAccessFile(file.getPath(), "r");
        byte[] encryptedPartMessage;
        try {
            // An empty file is rejected before allocating, since the version byte at index 0 must
            // exist.
            if (downloadedFile.length() == 0) {
                throw new IOException("File length is 0");
            }
            encryptedPartMessage = new byte[(int) downloadedFile.length()];
            downloadedFile.read(encryptedPartMessage);
        } finally {
            downloadedFile.close();
        }
        AppLogger.d("CryptoHelper", "decrypt message.ver: " + encryptedPartMessage[0]);
        // Checks the header byte written by encryptFile. A value above 1, such as 2, is refused
        // before any decryption.
        if (encryptedPartMessage[0] > 1) {
            throw new InvalidTextMessageTypeException();
        }
        // Strips the one-byte version header; a 101-byte file leaves 100 bytes of MessageCipher
        // output.
        byte[] encryptedMessage = new byte[encryptedPartMessage.length - 1];
        System.arraycopy(encryptedPartMessage, 1, encryptedMessage, 0, encryptedMessage.length);

        // MessageCipher works on files, so the stripped ciphertext is written to encrypted_<name>
        // in the app's external files directory and decrypted from there.
        FileOutputStream fos = new FileOutputStream(context.getExternalFilesDir(null) + "/encrypted_" + file.getName());

        try {
            fos.write(encryptedMessage);
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                AppLogger.e("CryptoHelper", "decryptFileFor: ", e);
            }
        }
        File encryptedFile = new File(context.getExternalFilesDir(null), "encrypted_" + file.getName());

        File decryptedFile = new File(context.getExternalFilesDir(null), "decrypted_" + file.getName());

        messageCipher.decryptFile(encryptedFile, decryptedFile, derivedEncryptionKey, derivedMacKey);
        // Both the temporary ciphertext and the downloaded input are removed, leaving only
        // decrypted_<name> for the caller.
        encryptedFile.delete();
        file.delete();
        return decryptedFile;
    }

    // Returns the String
    public String decrypt(String base64EncryptedMessage, String userFrom, String userTo, String from_deviceUdid, String to_deviceUdid) throws IOException, PublicKeyNotFoundException, ContactNotFoundException, InvalidTextMessageTypeException, KeysNotCreatedException {
        String sharedKeyName;
        if (userFrom.equals(preferences.getUserName()))  { // This runs If I sent the message.  The shared key is between me and userTo.
            sharedKeyName = getSharedKey(userTo, to_deviceUdid);
        } else {
            sharedKeyName = getSharedKey(userFrom, from_deviceUdid);
        }
        byte[] derivedEncryptionKey = deriveEncryptionKey(sharedKeyName);
        byte[] derivedMacKey = deriveMacKey(sharedKeyName);

        MessageCipher messageCipher = new MessageCipher();
        // Layout written by encryptMessage: byte 0 is the version, byte 1 the type, then the
        // MessageCipher output. Only the type byte is checked here.
        byte[] encryptedPartMessage = KeyEncoding.decode(base64EncryptedMessage);
        AppLogger.d("CryptoHelper", "message.ver: " + encryptedPartMessage[0] + ", message.type: " + encryptedPartMessage[1]);
        if (encryptedPartMessage[1] > 1) {
            throw new InvalidTextMessageTypeException();
        }
        // Drops the two header bytes; for example, 50 decoded bytes leave 48 for MessageCipher.
        byte[] encryptedMessage = new byte[encryptedPartMessage.length - 2];
        System.arraycopy(encryptedPartMessage, 2, encryptedMessage, 0, encryptedMessage.length);
        byte[] decrypted = messageCipher.decrypt(encryptedMessage, derivedEncryptionKey, derivedMacKey);
        return new String(decrypted, Charset.forName("UTF-8"));
    }

    /**
     * Input has the form iv:ciphertext, both in Base64. The AES key is the raw 32-byte Curve25519
     * agreement with the sender, with no HKDF step, giving AES-256-CBC with PKCS5 padding. The
     * plaintext is built with the platform default charset.
     */
    public String decryptAes(String base64EncryptedMessage, String base64SenderPublicKey) throws KeysNotCreatedException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {
        byte[] agreementBytes = this.computeAgreementBytes(base64SenderPublicKey);
        String[] values = base64EncryptedMessage.split(":", 0);
        byte[] randomIv = this.decodeBase64(values[0]);
        byte[] cipherText = this.decodeBase64(values[1]);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(agreementBytes, "AES"), new IvParameterSpec(randomIv));
        return new String(cipher.doFinal(cipherText));
    }

    public File encryptFile(File file, String userTo, String deviceUdid) throws IOException, PublicKeyNotFoundException, ContactNotFoundException, KeysNotCreatedException {
        String sharedKeyName = getSharedKey(userTo, deviceUdid);

        MessageCipher messageCipher = new MessageCipher();

        byte[] encryptionKey = deriveEncryptionKey(sharedKeyName);
        byte[] MacKey = deriveMacKey(sharedKeyName);

        File outputFile;
        // Passing a type to getExternalFilesDir names a subdirectory, here the current time in
        // milliseconds. Each encryption therefore writes into its own folder while keeping the
        // input's file name.
        File folder = context.getExternalFilesDir(new Date().getTime() + "");
        outputFile = new File(folder, file.getName());

        // MessageCipher writes the ciphertext first. The file is then read back and rewritten with
        // a leading version byte, the header decryptFile strips.
        messageCipher.encryptFile(file, outputFile, encryptionKey, MacKey);

        RandomAccessFile encryptedFile = new RandomAccessFile(outputFile.getPath(), "rw");
        byte[] encryptedMessage;
        try {
            encryptedMessage = new byte[(int) encryptedFile.length()];
            encryptedFile.read(encryptedMessage);
        } finally {
            encryptedFile.close();
        }

        // Adds one byte for the version; for example, 100 bytes of ciphertext become a 101-byte
        // file.
        byte[] fullMessage = new byte[encryptedMessage.length + 1];

        byte messageVersion = 1;

        fullMessage[0] = messageVersion;

        System.arraycopy(encryptedMessage, 0, fullMessage, 1, encryptedMessage.length);

        FileOutputStream fos = new FileOutputStream(outputFile.getPath());

        try {
            fos.write(fullMessage);
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                AppLogger.e("CryptoHelper", "encryptFileFor: ", e);
            }
        }
        // The input file is left in place, and the caller gets the encrypted copy.
        return outputFile;
    }

    // Returns the String
    public String encryptMessage(String message, String userTo, String deviceUdid) throws IOException, PublicKeyNotFoundException, ContactNotFoundException, KeysNotCreatedException {

        String sharedKeyName = getSharedKey(userTo, deviceUdid);

        MessageCipher messageCipher = new MessageCipher();
        byte[] encryptionKey = deriveEncryptionKey(sharedKeyName);
        byte[] MacKey = deriveMacKey(sharedKeyName);
        // Plaintext is encoded as UTF-8, matching the UTF-8 decoding in decrypt.
        byte[] encrypted = messageCipher.encrypt(message.getBytes(Charset.forName("UTF-8")), encryptionKey, MacKey);

        byte messageVersion = 1;
        byte messageType = 1;

        // Two header bytes (version 1, type 1) come before the ciphertext. decrypt rejects a type
        // above 1.
        byte[] fullMessage = new byte[encrypted.length + 2];
        fullMessage[0] = messageVersion;
        fullMessage[1] = messageType;

        System.arraycopy(encrypted, 0, fullMessage, 2, encrypted.length);
        String fullMessage64 = KeyEncoding.encode(fullMessage);
        return fullMessage64;
    }

    /**
     * Unlike getSharedKey, this needs no contact: the sender's public key arrives with the call,
     * and the raw agreement bytes are returned without HKDF. Both keys are decoded with Android
     * Base64.
     */
    public byte[] computeAgreementBytes(String base64SenderPublicKey) throws KeysNotCreatedException {
        String myPrivateKey = this.preferences.getPrivateKey();
        Curve25519 cipher = Curve25519.getInstance(Curve25519.BEST);
        if (null == myPrivateKey) {
            throw new KeysNotCreatedException();
        } else {
            byte[] senderPublicKey = this.decodeBase64(base64SenderPublicKey);
            byte[] myPrivateKeyBytes = this.decodeBase64(myPrivateKey);
            byte[] agreementBytes = cipher.calculateAgreement(senderPublicKey, myPrivateKeyBytes);
            return agreementBytes;
        }
    }

    /**
     * Generates a key pair only while no public key is stored. Later calls return the stored key,
     * and the private key created at the same moment serves all agreements.
     */
    public String getOrCreatePublicKey() {
        String myPublicKey = preferences.getPublicKey();
        if (myPublicKey == null) {
            // This will generate public and private keys for this user
            generateAndStoreKeys();
            myPublicKey = preferences.getPublicKey();
        }
        return myPublicKey;
    }

    private byte[] decodeBase64(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}

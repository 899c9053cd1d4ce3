package mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import io.netty.channel.Channel;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * MongoDB stand-in for tests and local runs, not a MongoDB server: the in-memory backend of
 * mongo-java-server stores the data and speaks the wire protocol; this class adds only the
 * SCRAM-SHA-1 login (saslStart, saslContinue) that the 3.12 driver runs when its URI has
 * credentials, checked against the user and password it is started with.
 * Start: java mongo.MongoStandIn PORT USER PASSWORD (binds 127.0.0.1 only).
 */
public class MongoStandIn extends MemoryBackend {

	private static final int ITERATIONS = 10000;

	private final String user;
	private final byte[] salt = new byte[16];
	private final byte[] saltedPassword;
	/** Per connection, the login under way: its user, nonce and the auth message so far. */
	private final Map<Channel, Conversation> conversations = new ConcurrentHashMap<>();

	private record Conversation(String user, String nonce, String authMessage) {
	}

	public MongoStandIn(String user, String password) {
		this.user = user;
		new SecureRandom().nextBytes(salt);
		try {
			// MongoDB's SCRAM-SHA-1 derives its key from this digest rather than the password.
			String digest = HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
					.digest((user + ":mongo:" + password).getBytes(StandardCharsets.UTF_8)));
			saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(digest.toCharArray(), salt, ITERATIONS, 160)).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
		if (command.equalsIgnoreCase("saslStart")) {
			return saslStart(channel, payload(query));
		}
		if (command.equalsIgnoreCase("saslContinue")) {
			return saslContinue(channel, payload(query));
		}
		return super.handleCommand(channel, databaseName, command, query);
	}

	private Document saslStart(Channel channel, String clientFirst) {
		// "n,,n=<user>,r=<client nonce>": the bare message follows the GS2 header "n,,".
		String clientFirstBare = clientFirst.substring(clientFirst.indexOf(",,") + 2);
		byte[] serverNonce = new byte[24];
		new SecureRandom().nextBytes(serverNonce);
		String nonce = attribute(clientFirstBare, "r") + Base64.getEncoder().encodeToString(serverNonce);
		String serverFirst = "r=" + nonce + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
		conversations.put(channel,
				new Conversation(attribute(clientFirstBare, "n"), nonce, clientFirstBare + "," + serverFirst + ","));
		return reply(false, serverFirst);
	}

	private Document saslContinue(Channel channel, String clientFinal) {
		Conversation conversation = conversations.remove(channel);
		int proofAt = clientFinal.lastIndexOf(",p=");
		if (conversation == null || proofAt < 0 || !user.equals(conversation.user())
				|| !conversation.nonce().equals(attribute(clientFinal, "r"))) {
			throw authenticationFailed();
		}
		String authMessage = conversation.authMessage() + clientFinal.substring(0, proofAt);
		byte[] clientKey = hmac(saltedPassword, "Client Key");
		byte[] clientSignature = hmac(sha1(clientKey), authMessage);
		byte[] proof = Base64.getDecoder().decode(clientFinal.substring(proofAt + 3));
		byte[] expected = new byte[clientKey.length];
		for (int i = 0; i < expected.length; i++) {
			expected[i] = (byte) (clientKey[i] ^ clientSignature[i]);
		}
		if (!MessageDigest.isEqual(expected, proof)) {
			throw authenticationFailed();
		}
		byte[] serverSignature = hmac(hmac(saltedPassword, "Server Key"), authMessage);
		return reply(true, "v=" + Base64.getEncoder().encodeToString(serverSignature));
	}

	private static MongoServerError authenticationFailed() {
		return new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
	}

	private static String payload(Document query) {
		return new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
	}

	/** The value of "key=" among the comma-separated attributes of a SCRAM message. */
	private static String attribute(String message, String key) {
		for (String part : message.split(",")) {
			if (part.startsWith(key + "=")) {
				return part.substring(key.length() + 1);
			}
		}
		return null;
	}

	private static Document reply(boolean done, String payload) {
		return new Document("conversationId", 1).append("done", done)
				.append("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8))).append("ok", 1.0);
	}

	private static byte[] hmac(byte[] key, String message) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] sha1(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the stand-in on 127.0.0.1 and returns the server, which runs until shut down. */
	public static MongoServer start(int port, String user, String password) {
		MongoServer server = new MongoServer(new MongoStandIn(user, password));
		server.bind("127.0.0.1", port);
		return server;
	}

	public static void main(String[] args) {
		MongoServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("MongoDB stand-in listening on " + server.getLocalAddress());
	}
}

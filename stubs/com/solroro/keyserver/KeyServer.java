// Stand-in for the key server, which cannot be had here. "pack" encrypts each file of a plain app
// folder into the assets, writes the app store file and records the random keys in
// <keysDir>/<sha>.json; "serve" answers GET /<sha> over HTTPS with the recorded keys, and
// {"success":false} for any other sha. It uses the JDK alone.
package com.solroro.keyserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class KeyServer
{
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * pack appDir assetsDir keysDir appId guid build port debuggerDetect jailBreakDetect
	 * serve port keysDir keystore password
	 */
	public static void main(String[] args) throws Exception
	{
		if (args[0].equals("pack")) {
			pack(new File(args[1]), new File(args[2]), new File(args[3]), args[4], args[5], args[6], args[7], args[8],
				args[9]);
		} else {
			serve(Integer.parseInt(args[1]), new File(args[2]), new File(args[3]), args[4]);
			System.out.println("Key server listening on https://localhost:" + args[1]);
		}
	}

	public static void pack(File appDir, File assetsDir, File keysDir, String appId, String guid, String build,
		String port, String debuggerDetect, String jailBreakDetect) throws Exception
	{
		String pepper = random();
		String hmacKey = random();
		File encryptedDir = new File(assetsDir, sha1(guid.getBytes(UTF_8)));
		encryptedDir.mkdirs();
		keysDir.mkdirs();
		TreeMap<String, String> fileShas = new TreeMap<>();
		StringBuilder keys = new StringBuilder();
		List<Path> files;
		try (Stream<Path> walk = Files.walk(appDir.toPath())) {
			files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		for (Path file : files) {
			String path = appDir.toPath().relativize(file).toString().replace(File.separatorChar, '/');
			String fileKey = random();
			byte[] encrypted = gzip(encrypt(Files.readAllBytes(file), fileKey + pepper, hmacKey));
			String name = sha1(path.getBytes(UTF_8));
			Files.write(new File(encryptedDir, name).toPath(), encrypted);
			fileShas.put(name, sha1(encrypted));
			keys.append(keys.length() == 0 ? "" : ",").append(quote(path)).append(':').append(quote(fileKey));
		}
		MessageDigest overall = MessageDigest.getInstance("SHA1");
		for (String fileSha : fileShas.values()) {
			overall.update(fileSha.getBytes(UTF_8));
		}
		String sha = hex(overall.digest());
		String appStore = "{\"sha\":" + quote64(sha) + ",\"build\":" + quote64(build) + ",\"url\":"
			+ quote64("https://localhost:" + port) + ",\"debuggerDetect\":" + quote64(debuggerDetect)
			+ ",\"jailBreakDetect\":" + quote64(jailBreakDetect) + "}";
		Files.write(new File(assetsDir, sha1(appId.getBytes(UTF_8))).toPath(), Base64.getEncoder().encode(appStore.getBytes(UTF_8)));
		String response = "{\"success\":true,\"sha\":" + quote(sha) + ",\"key\":" + quote(random()) + ",\"pepper\":"
			+ quote(pepper) + ",\"hmacKey\":" + quote(hmacKey) + ",\"keys\":{" + keys + "}}";
		Files.write(new File(keysDir, sha + ".json").toPath(), response.getBytes(UTF_8));
		System.out.println("Packed " + files.size() + " files of " + appDir + ", sha " + sha);
	}

	public static HttpsServer serve(int port, File keysDir, File keystore, String password) throws Exception
	{
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(KeyStore.getInstance(keystore, password.toCharArray()), password.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", exchange -> {
			String sha = exchange.getRequestURI().getPath().substring(1);
			File keys = new File(keysDir, sha + ".json");
			byte[] body = sha.matches("[0-9a-f]{40}") && keys.isFile() ? Files.readAllBytes(keys.toPath())
				: "{\"success\":false}".getBytes(UTF_8);
			String acceptEncoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
			if (acceptEncoding != null && acceptEncoding.contains("gzip")) {
				body = gzip(body);
				exchange.getResponseHeaders().set("Content-Encoding", "gzip");
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Base64 of iv || AES/CBC ciphertext || HMAC-SHA256 tag, the AES key from SHA-256(keyAndPepper). */
	private static byte[] encrypt(byte[] plain, String keyAndPepper, String hmacKey) throws GeneralSecurityException
	{
		byte[] iv = new byte[16];
		RANDOM.nextBytes(iv);
		byte[] aesKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(keyAndPepper.getBytes(UTF_8)), 16);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
		byte[] ciphertext = cipher.doFinal(plain);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(hmacKey.getBytes(UTF_8), "HmacSHA256"));
		mac.update(iv);
		byte[] tag = mac.doFinal(ciphertext);
		return Base64.getMimeEncoder().encode(ByteBuffer.allocate(iv.length + ciphertext.length + tag.length)
			.put(iv).put(ciphertext).put(tag).array());
	}

	private static byte[] gzip(byte[] data) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
			gzip.write(data);
		}
		return out.toByteArray();
	}

	private static String sha1(byte[] data) throws GeneralSecurityException
	{
		return hex(MessageDigest.getInstance("SHA1").digest(data));
	}

	private static String hex(byte[] bytes)
	{
		return String.format("%0" + (bytes.length * 2) + "x", new BigInteger(1, bytes));
	}

	private static String random()
	{
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		return hex(bytes);
	}

	private static String quote(String text)
	{
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String quote64(String text)
	{
		return quote(Base64.getEncoder().encodeToString(text.getBytes(UTF_8)));
	}
}

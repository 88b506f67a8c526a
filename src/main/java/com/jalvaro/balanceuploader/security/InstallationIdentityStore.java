/*
 * Loads or creates a per-installation identity, an ID plus a secret, stored in a small binary file
 * under the Fabric config directory. loadOrCreate reuses the stored pair only when the file starts
 * with the expected marker and both fields are non-blank. Otherwise it generates fresh random hex
 * values and overwrites the file. read and write share one layout: marker, ID, then secret, each
 * as modified UTF-8.
 */
package com.jalvaro.balanceuploader.security;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;

import net.fabricmc.loader.api.FabricLoader;

public final class InstallationIdentityStore {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String MAGIC = "VERIFICADOR_ID_V1";

	private InstallationIdentityStore() {
	}

	public record Identity(String installationId, String installationSecret) {
	}

	public static Identity loadOrCreate() {
		Path dir = FabricLoader.getInstance().getConfigDir().resolve("verificador");
		Path file = dir.resolve("identity.dat");

		try {
			Files.createDirectories(dir);

			// A file with a wrong marker or blank fields falls through here and is replaced by a
			// new identity.
			if (Files.exists(file)) {
				Identity existing = read(file);
				if (existing != null
						&& !existing.installationId().isBlank()
						&& !existing.installationSecret().isBlank()) {
					return existing;
				}
			}

			// 16 random bytes give a 32-character hex ID, and 32 bytes give a 64-character secret.
			Identity created = new Identity(generateId(16), generateId(32));
			write(file, created);
			return created;
		} catch (IOException e) {
			throw new RuntimeException("No se pudo cargar o crear la identidad de instalación", e);
		}
	}

	private static Identity read(Path file) throws IOException {
		try (InputStream raw = Files.newInputStream(file); DataInputStream in = new DataInputStream(raw)) {
			String magic = in.readUTF();
			// Null marks an unrecognized format, so the caller regenerates.
			if (!MAGIC.equals(magic)) {
				return null;
			}

			String installationId = in.readUTF();
			String installationSecret = in.readUTF();
			return new Identity(installationId, installationSecret);
		}
	}

	private static void write(Path file, Identity identity) throws IOException {
		try (OutputStream raw = Files.newOutputStream(file); DataOutputStream out = new DataOutputStream(raw)) {
			out.writeUTF(MAGIC);
			out.writeUTF(identity.installationId());
			out.writeUTF(identity.installationSecret());
		}
	}

	private static String generateId(int bytes) {
		byte[] data = new byte[bytes];
		RANDOM.nextBytes(data);

		StringBuilder sb = new StringBuilder(bytes * 2);
		for (byte b : data) {
			// Masking with 0xF drops sign extension, so the byte 0xA7 (-89) becomes 'a' then '7'.
			sb.append(Character.forDigit((b >> 4) & 0xF, 16));
			sb.append(Character.forDigit(b & 0xF, 16));
		}

		return sb.toString();
	}
}

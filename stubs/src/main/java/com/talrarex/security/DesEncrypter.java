/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * password encryption with the passphrase in setting DesEncrypter.key
 * (AES-128/CBC, key by PBKDF2 with a random salt; text form Base64(salt | iv | ciphertext)).
 */
package com.talrarex.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.enhydra.shark.Shark;

public class DesEncrypter
{
	private static final int SALT_LENGTH = 16;
	private static final int IV_LENGTH = 16;
	private static final int ITERATIONS = 10000;
	private final char[] passphrase;

	public DesEncrypter()
	{
		String key = Shark.getInstance().getProperties().getProperty("DesEncrypter.key");
		if (key == null || key.isEmpty())
		{
			throw new IllegalStateException("Setting DesEncrypter.key is missing");
		}
		passphrase = key.toCharArray();
	}

	private SecretKeySpec key(byte[] salt) throws GeneralSecurityException
	{
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		byte[] raw = factory.generateSecret(new PBEKeySpec(passphrase, salt, ITERATIONS, 128)).getEncoded();
		return new SecretKeySpec(raw, "AES");
	}

	public String encrypt(String text)
	{
		if (text == null)
		{
			return null;
		}
		try
		{
			SecureRandom random = new SecureRandom();
			byte[] salt = new byte[SALT_LENGTH];
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(salt);
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key(salt), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(salt.length + iv.length + encrypted.length)
					.put(salt).put(iv).put(encrypted).array());
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("Encryption failed", e);
		}
	}

	public String decrypt(String text)
	{
		try
		{
			byte[] all = Base64.getDecoder().decode(text);
			if (all.length <= SALT_LENGTH + IV_LENGTH)
			{
				throw new IllegalArgumentException("Not an encrypted value");
			}
			ByteBuffer buffer = ByteBuffer.wrap(all);
			byte[] salt = new byte[SALT_LENGTH];
			byte[] iv = new byte[IV_LENGTH];
			byte[] encrypted = new byte[all.length - SALT_LENGTH - IV_LENGTH];
			buffer.get(salt).get(iv).get(encrypted);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key(salt), new IvParameterSpec(iv));
			return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("Decryption failed (wrong key or damaged value)", e);
		}
	}
}

/*
 * Loads a Java KeyStore described by the neuron's global properties and signs text with the
 * private key stored under the configured alias. reload hands the settings to the static open
 * factory and copies the opened store and alias into this service instance. getPrivateKey and
 * genToken need that state, so they work only after a successful reload or on an instance built by
 * open. genToken fetches the key pair, Base64-encodes the private key's encoded bytes and passes
 * them to RSAUtils.sign. getCa and checkSecurity do nothing, and demandHandshake always answers
 * false.
 */
package cj.lns.chip.sns.neuron.core.keystore;

import cj.lns.chip.sns.neuron.IKeystore;
import cj.lns.chip.sns.neuron.INeuron;
import cj.studio.ecm.EcmException;
import cj.studio.ecm.annotation.CjService;
import cj.ultimate.security.Base64Utils;
import cj.ultimate.security.RSAUtils;
import cj.ultimate.util.StringUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Properties;

@CjService(name="keystore")
public class Keystore implements IKeystore {
	/**
	 * Stays null until reload finds a keystore.file setting or open builds the instance.
	 */
	private KeyStore store;
	String alias;

	/**
	 * Opens the keystore that conf/global.ini names (keystore.file, keystore.type, keystore.alias,
	 * keystore.password); with none named nothing is loaded.
	 */
	@Override
	public void reload(INeuron neuron) {
		Properties global = neuron.getGlobal();
		String file = global.getProperty("keystore.file");
		if (StringUtil.isEmpty(file)) {
			return;
		}
		try {
			// Only the type has a default (JKS); the alias and password are passed exactly as they
			// were read.
			Keystore ks = (Keystore) open(global.getProperty("keystore.type", "JKS"), file,
					global.getProperty("keystore.alias"), global.getProperty("keystore.password"));
			// Copies the fields out of the temporary instance so that this registered service
			// keeps serving with the newly opened store.
			this.store = ks.store;
			this.alias = ks.alias;
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
			// The checked keystore and I/O failures are rethrown unchecked as EcmException.
			throw new EcmException(e);
		}
	}

	

	@Override
	public void getCa() {

	}

	@Override
	public boolean demandHandshake() {
		// No caller is ever asked for a handshake.
		return false;
	}

	@Override
	public void checkSecurity(String token) {
		
	}

	@Override
	public String genToken(String pwd,String text) {
		// The same password unlocks the key entry; a wrong password or an alias without a private
		// key gives null here.
		KeyPair kp=getPrivateKey(pwd);
		if(kp==null) {
			return null;
		}
		try {
			String privateKey = Base64Utils.encode(kp.getPrivate().getEncoded());
		
			// text.getBytes() uses the platform default charset, so the signed bytes depend on it.
			return RSAUtils.sign(text.getBytes(), privateKey);
		} catch (Exception e) {
			// Any signing failure is printed and the method falls through to return null, the same
			// result as a missing key.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Pairs the private key under alias with the public key of the certificate under the same
	 * alias. It returns null when the entry is missing or is not a private key (getKey gives null
	 * or another key type), or when the key cannot be recovered.
	 */
	public KeyPair getPrivateKey(String password) {
		try {
			Key key = store.getKey(alias, password.toCharArray());
			if(!(key instanceof PrivateKey)) {
				return null;
			}
			Certificate cert = store.getCertificate(alias);
			PublicKey publicKey = cert.getPublicKey();
			return new KeyPair(publicKey, (PrivateKey)key);
		} catch (UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException e) {
			return null;
		}
	}

	public static IKeystore open(String keyStoreType, String keystoreFile, String alias, String password)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException,
			IOException {
		Keystore ks = new Keystore();
		KeyStore keystore = KeyStore.getInstance(keyStoreType);
		// The password here is the store password that KeyStore.load uses to check the file; the
		// key entry's own password is given later to getPrivateKey.
		keystore.load(new FileInputStream(keystoreFile), password.toCharArray());
		ks.store = keystore;
		ks.alias = alias;
		return ks;
	}

}

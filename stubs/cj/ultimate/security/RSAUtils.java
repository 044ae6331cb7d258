// Stand-in of the cj.ultimate utilities: written from the neuron's calls.
package cj.ultimate.security;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class RSAUtils {
	/** Signs data with SHA256withRSA under the Base64 PKCS#8 private key; the signature comes back in Base64. */
	public static String sign(byte[] data, String privateKey) throws Exception {
		PrivateKey key = KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(Base64Utils.decode(privateKey)));
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(key);
		signature.update(data);
		return Base64Utils.encode(signature.sign());
	}
}

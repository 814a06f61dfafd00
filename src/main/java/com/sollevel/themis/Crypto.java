/*
 * Provides elliptic-curve key agreement and AES encryption helpers built on Spongy Castle. The
 * single instance holds the curve parameters set by generateKeyPair, and getServerPublicKey reads
 * them, so a key pair must be generated before peer coordinates can become a public key. Outputs
 * can chain: doECDH returns raw shared-secret bytes, getSha256Digest turns bytes into 32 bytes
 * that fit an AES-256 key, and aesEncrypt returns IV plus ciphertext as hex.
 */
package com.sollevel.themis;

import com.sollevel.util.Log;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.Security;

import org.spongycastle.asn1.nist.NISTNamedCurves;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.CipherParameters;
import org.spongycastle.crypto.DataLengthException;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.agreement.ECDHBasicAgreement;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.generators.ECKeyPairGenerator;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.BlockCipherPadding;
import org.spongycastle.crypto.paddings.PKCS7Padding;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECKeyGenerationParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.math.ec.ECCurve;
import org.spongycastle.math.ec.ECFieldElement;
import org.spongycastle.math.ec.ECPoint;

public class Crypto {
	private static final String TAG = Crypto.class.getSimpleName();
	/**
	 * Curve parameters from the most recent generateKeyPair call; null until then and replaced by
	 * each call.
	 */
	private X9ECParameters ecP;
	private ECDomainParameters ecSpec;
	private static Crypto instance;

	public static final String CURVE_P_521 = "P-521";

	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	public static synchronized Crypto getInstance() {
		if(instance == null) {
			instance = new Crypto();
		}
		return instance;
	}

	private Crypto() {

	}

	private Crypto(Crypto rhs) {

	}


	/**
	 * Generate key-pair based on Elliptic Curve.
	 * @param curveName
	 * @return
	 */
	public AsymmetricCipherKeyPair generateKeyPair(String curveName) {
		// getByName returns null for an unknown curve name, and the next line then throws
		// NullPointerException.
		ecP = NISTNamedCurves.getByName(curveName);
		ecSpec = new ECDomainParameters(ecP.getCurve(), ecP.getG(), ecP.getN(), ecP.getH(), ecP.getSeed());

		ECKeyPairGenerator keyPairGenerator = new ECKeyPairGenerator();
		keyPairGenerator.init(new ECKeyGenerationParameters(ecSpec, new SecureRandom()));
		return keyPairGenerator.generateKeyPair();
	}

	/**
	 * Do ECDH using client privateKey and server public-key.
	 * @param clientPrivateKey
	 * @param serverPublicKey
	 * @return
	 */
	public byte[] doECDH(CipherParameters clientPrivateKey, ECPublicKeyParameters serverPublicKey) {
		byte[] genKey = null;
		try {
			ECDHBasicAgreement aKeyAgree = new ECDHBasicAgreement();

			aKeyAgree.init(clientPrivateKey);

			// The result is the x coordinate of the shared point. toByteArray gives its big-endian
			// two's-complement form, which can be shorter than the field size when leading bits
			// are zero; padTo66Bytes can bring it to a fixed length. Any failure gives null.
			BigInteger z = aKeyAgree.calculateAgreement(serverPublicKey);

			genKey = z.toByteArray();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return genKey;
	}

	String aesEncrypt(byte[] ba, byte[] aesKey) {
		String hexCipher = "";
		// Generate initialization vector.
		byte[] ivector = new SecureRandom().generateSeed(16);

		BlockCipherPadding padding = new PKCS7Padding();
		PaddedBufferedBlockCipher _cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()), padding);
		
		KeyParameter _aesKey = new KeyParameter(aesKey);
		// init runs outside the try below, so a key that is not 16, 24 or 32 bytes throws to the
		// caller instead of returning the empty string.
		_cipher.init(true, new ParametersWithIV(_aesKey, ivector));
		
		// Example: 20 input bytes pad to 32, so getOutputSize gives 32; with the 16-byte IV the
		// result is 48 bytes, or 96 hex characters.
		int outCipherData = _cipher.getOutputSize(ba.length);
		byte[] outCipher = new byte[outCipherData];

		int outputOffset = 0;

		int bytesProcessed = _cipher.processBytes(ba, 0, ba.length, outCipher, outputOffset);
		outputOffset += bytesProcessed;

		try {
			bytesProcessed = _cipher.doFinal(outCipher, outputOffset);
			
			//append iv-buffer on start of cipher
			byte[] finalCipher = new byte[outCipher.length + ivector.length];
			System.arraycopy(ivector, 0, finalCipher, 0, ivector.length);
			System.arraycopy(outCipher, 0, finalCipher, ivector.length,	outCipher.length);

			hexCipher = toHex(finalCipher);
		} catch(DataLengthException e) {
			Log.e(TAG, e.getMessage());
		} catch(IllegalStateException e) {
			Log.e(TAG, e.getMessage());
		} catch(InvalidCipherTextException e) {
			Log.e(TAG, e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return hexCipher;
	}

	/**
	 * Returns the 32-byte SHA-256 of the whole input.
	 */
	public byte[] getSha256Digest(byte[] genKey) {
		SHA256Digest hash = new SHA256Digest();
		byte[] result = new byte[hash.getDigestSize()];

		hash.update(genKey, 0, genKey.length);
		hash.doFinal(result, 0);
		return result;
	}

	private static final String HEX = "0123456789ABCDEF";

	/**
	 * Reads two hex digits per byte in either case. An odd trailing digit is ignored, and FF
	 * becomes -1 through byteValue.
	 */
	public static byte[] toByte(String hexString) {
	    int len = hexString.length()/2;
	    byte[] result = new byte[len];
	    for (int i = 0; i < len; i++)
	        result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
	    return result;
	}

	public static String toHex(byte[] buf) {
	    if (buf == null)
	        return "";
	    StringBuffer result = new StringBuffer(2*buf.length);
	    for (int i = 0; i < buf.length; i++) {
	        appendHex(result, buf[i]);
	    }
	    return result.toString();
	}

	/**
	 * Masking after the signed shift keeps negative bytes right: -91 (0xA5) shifts to -6, masks to
	 * 10 for A, and its low nibble gives 5, so the output is A5.
	 */
	private static void appendHex(StringBuffer sb, byte b) {
	    sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
	}

	public ECPublicKeyParameters getServerPublicKey(String serverX, String serverY) {
		ECPublicKeyParameters publicKey = null;
		try {
			// Needs ecSpec from generateKeyPair. Before that call, or for invalid hex, the
			// exception is logged and null is returned.
			ECCurve.Fp c = (ECCurve.Fp) ecSpec.getCurve();
			ECFieldElement x = new ECFieldElement.Fp(c.getQ(), new BigInteger(serverX, 16));
			ECFieldElement y = new ECFieldElement.Fp(c.getQ(), new BigInteger(serverY, 16));

			ECPoint q = new ECPoint.Fp(ecP.getCurve(), x, y);

			publicKey = new ECPublicKeyParameters(q, ecSpec);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return publicKey;
	}

	// Left-pads the input with zero bytes to 66 bytes
	public static byte[] padTo66Bytes(byte[] input) {
		// 66 bytes hold a P-521 field element, since 521 bits round up to 66 bytes; for example, a
		// 65-byte input gets one leading zero byte.
		byte[] padded66Data = new byte[66];
		int padLen = 66 - input.length;
		int offSet = 0;

		while(offSet != padLen) {
			padded66Data[offSet++] = 0;
		}
		System.arraycopy(input, 0, padded66Data, offSet, input.length);

		return padded66Data;
	}
}

/*
 * Stand-in for the Android Keystore, a device service that Robolectric lacks: an "AndroidKeyStore"
 * java.security.Provider whose KeyStore holds AES keys in memory by alias and whose AES
 * KeyGenerator makes a key of a KeyGenParameterSpec's size under that spec's alias. A host or test
 * installs it with Security.addProvider and removes it with Security.removeProvider(NAME); each
 * instance starts empty.
 */
package org.amnezia.vpn.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
  public static final String NAME = "AndroidKeyStore";

  private final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super(NAME, "1.0", "In-memory stand-in for the Android Keystore");
    // Each service hands out engines over this instance's key map.
    putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
      @Override
      public Object newInstance(Object parameter) {
        return new Store(keys);
      }
    });
    putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
      @Override
      public Object newInstance(Object parameter) {
        return new Generator(keys);
      }
    });
  }

  private static final class Store extends KeyStoreSpi {
    private final Map<String, SecretKey> keys;

    Store(Map<String, SecretKey> keys) {
      this.keys = keys;
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
      // The keys live in the provider; there is nothing to load.
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
      return keys.get(alias);
    }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
      // Like the device keystore, a key entry needs no password.
      SecretKey key = keys.get(alias);
      return key == null ? null : new KeyStore.SecretKeyEntry(key);
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return keys.containsKey(alias);
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return keys.containsKey(alias);
    }

    @Override
    public void engineDeleteEntry(String alias) {
      keys.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(keys.keySet());
    }

    @Override
    public int engineSize() {
      return keys.size();
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        throws KeyStoreException {
      // Keys only come from the generator, as on a device.
      throw new KeyStoreException("keys are generated, not imported");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
        throws KeyStoreException {
      throw new KeyStoreException("keys are generated, not imported");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate certificate)
        throws KeyStoreException {
      throw new KeyStoreException("no certificates");
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      return null;
    }

    @Override
    public String engineGetCertificateAlias(Certificate certificate) {
      return null;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException("the keystore is not stored to a stream");
    }
  }

  private static final class Generator extends KeyGeneratorSpi {
    private final Map<String, SecretKey> keys;
    private KeyGenParameterSpec spec;
    private SecureRandom random;

    Generator(Map<String, SecretKey> keys) {
      this.keys = keys;
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec parameters, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      // The alias comes from the spec, so only a KeyGenParameterSpec will do.
      if (!(parameters instanceof KeyGenParameterSpec)) {
        throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
      }
      spec = (KeyGenParameterSpec) parameters;
      this.random = random == null ? new SecureRandom() : random;
    }

    @Override
    protected void engineInit(SecureRandom random) {
      throw new UnsupportedOperationException("a KeyGenParameterSpec is required");
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
      throw new UnsupportedOperationException("a KeyGenParameterSpec is required");
    }

    @Override
    protected SecretKey engineGenerateKey() {
      if (spec == null) {
        throw new IllegalStateException("not initialized");
      }
      // An unset size (-1) means the AES default of 256 bits.
      int bits = spec.getKeySize() > 0 ? spec.getKeySize() : 256;
      byte[] material = new byte[bits / 8];
      random.nextBytes(material);
      SecretKey key = new SecretKeySpec(material, "AES");
      keys.put(spec.getKeystoreAlias(), key);
      return key;
    }
  }
}

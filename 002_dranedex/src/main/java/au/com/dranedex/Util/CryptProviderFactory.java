package au.com.dranedex.Util;

//Provides the crypt implementation for a hex key seed
public class CryptProviderFactory {
  public static CryptProviderInt getProvider(String seed) {
    return new CryptProviderDES(seed);
  }
}

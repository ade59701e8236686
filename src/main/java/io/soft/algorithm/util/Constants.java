/*
 * Shared single instances: the Bouncy Castle provider passed to each SymmetricKey getInstance
 * call, and a Random.
 */
package io.soft.algorithm.util;

import java.security.Provider;
import java.util.Random;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public interface Constants {
    Provider PROVIDER = new BouncyCastleProvider();

    Random RANDOM = new Random();
}

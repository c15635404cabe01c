/*
 * Contract for turning a string into the digest bytes an identicon is drawn from.
 */
package com.bridelor.widgets.identicons;

public interface HashGeneratorInterface {
    byte[] generate(String input);
}

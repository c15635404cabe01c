// Stand-in for the Smaato banner sizes.
package com.smaato.soma;

public enum AdDimension {
    DEFAULT
}

// Stand-in for the Smaato banner answer status.
package com.smaato.soma.bannerutilities.constant;

public enum BannerStatus {
    ERROR
}

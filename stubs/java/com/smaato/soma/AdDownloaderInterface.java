// Stand-in for the Smaato ad downloader handed to listeners (null here: nothing is downloaded).
package com.smaato.soma;

public interface AdDownloaderInterface {
}

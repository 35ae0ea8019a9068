package decoder;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the phone's audio decoder, which Robolectric does not have: its MediaPlayer
 * decodes nothing and wants a MediaInfo for each data source. This reads the header of each WAV
 * file in assets/sounds/ and registers its real length. A sound opened from its offset in the
 * resource apk is named by its asset path, e.g. DataSource.toDataSource("sounds/a.wav"), so a
 * caller can tell which track is loaded.
 */
public class DecoderStandIn {
	
	public static void install(Context context) throws IOException {
		AssetManager assets = context.getAssets();
		final Map<Long, String> paths = new HashMap<Long, String>();
		for(String file : assets.list("sounds")) {
			String path = "sounds/" + file;
			AssetFileDescriptor afd = assets.openFd(path);
			paths.put(afd.getStartOffset(), path);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationOf(afd, path), 0));
		}
		DataSource.setFileDescriptorTransform((fd, offset) -> paths.containsKey(offset) ? paths.get(offset) : fd + "@" + offset);
	}
	
	/**
	 * Length in milliseconds: the "data" chunk's size over the byte rate of the "fmt " chunk.
	 */
	private static int durationOf(AssetFileDescriptor afd, String path) throws IOException {
		ByteBuffer wav;
		// Closing the stream closes the descriptor too.
		try (InputStream in = afd.createInputStream()) {
			wav = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
		}
		int byteRate = 0;
		for(int chunk = 12; chunk + 8 <= wav.limit(); chunk += 8 + wav.getInt(chunk + 4)) {
			String id = new String(wav.array(), chunk, 4, "US-ASCII");
			if(id.equals("fmt ")) {
				byteRate = wav.getInt(chunk + 16);
			} else if(id.equals("data") && byteRate > 0) {
				return (int) (wav.getInt(chunk + 4) * 1000L / byteRate);
			}
		}
		throw new IOException("Not a PCM WAV file: " + path);
	}
}

// Stand-in for the network library's anet.channel.util.Utils: only the static application
// Context that the app reads. The app sets it when it starts.
package anet.channel.util;

import android.content.Context;

public class Utils {

    public static Context context;
}

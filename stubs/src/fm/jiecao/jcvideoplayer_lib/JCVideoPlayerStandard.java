// Stand-in for the JieCao video player library's standard player view (jcvideoplayer_lib): the same
// player as JCVideoPlayer, the class the layouts name.
package fm.jiecao.jcvideoplayer_lib;

import android.content.Context;
import android.util.AttributeSet;

public class JCVideoPlayerStandard extends JCVideoPlayer {

	public JCVideoPlayerStandard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

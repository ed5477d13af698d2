package app.effects;

import app.engine.AppletHost;
import app.engine.GameScene;
import app.engine.PerfStats;
import neat.pool.PooledStringBuilder;
import neat.pool.TextBuffer;
import neat.system.Logger;
import neat.system.Worker;

public class BaseScreen extends AppletHost {
	protected final TextBuffer buildRootNode(boolean encr) {
		PooledStringBuilder sb = PooledStringBuilder.obtain();
    sb.append(sub(""));
    sb.append(SceneObject.sceneTag);
    sb.append(sub(""));
    String host = getParameter(sub(""));
		if (host == null) host = "";
		else if (host.equals(sub(""))) host = "";
    sb.append(sub(""));
    sb.append(host);
    sb.append(sub(""));
    sb.append(sub(""));
    sb.append(sub(""));
    sb.append(host);
    sb.append(sub(""));
    if(encr) {
      sb.append(sub(""));
      sb.append(sub(""));
    } else {
      sb.append(sub(""));
      sb.append(sub(""));
    }
    sb.append(sub(""));
    sb.append(sub(""));
    sb.append(sub(""));
    if (SceneObject.num1 == 1) {
      sb.append(sub(""));
    } else {
      sb.append(sub(""));
    }
    return sb.snapshot();
	}
  protected final GameScene createContext(Worker worker) {
		return SceneNode.create(worker);
	}
	protected final PerfStats createLog() {
		return ActionTracker.create();
	}
	protected final void onError(Throwable thr) {
		Logger.logThrowable(thr);
	}

  // XORs each character with a repeating five-value key
  private static String sub(String s) {
      char[] cArray = s.toCharArray();
      int cArrayLen = cArray.length;
      for (int i = 0; cArrayLen > 1 ? (i < cArrayLen) : (i == 0);
          cArray[i] = (char) (cArray[i] ^ ((i % 5) == 0 ? 'd' : ((i % 5) == 1 ? '"' : ((i % 5) == 2 ? '\u0003' : ((i % 5) == 3 ? 'R' : '\\')))
              )), i++) ;
      return new String(cArray);
  }
}

/*
 * Holds build-selected settings in static fields and gives subclasses a recyclable scene base that
 * links an owning Actor to a NodeManager world, the renderer's render objects and overlays, a path
 * search, a network path fetcher, a trial timer and remote error reporting. Each static block
 * switches on LAUNCH_WEB_BUILD, so every flag group takes the values of the one case that matches.
 * An instance is usable only after reuse() has obtained its pooled world, maps and list, and after
 * attach() has set the owner that getRenderer() and lookup() resolve through. Textures and
 * renderables are tracked by name in three maps (itemsA, itemsB, itemsC) plus the overlays list,
 * and recycle() hands their contents back to the renderer before deleting the containers. Strings
 * are produced at run time by decodeText and are usually wrapped in pooled TextBuffers.
 */
package app.config;

import app.config.effects.OverlayTexture;
import app.config.effects.RootTexture;
import app.config.effects.Texture;
import app.core.Node;
import app.core.NodeCallback;
import app.core.NodeListener;
import app.core.NodeManager;
import app.core.event.BaseTile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;
import java.util.Vector;

import neat.geometry.UnitVector2;
import neat.pool.Errors;
import neat.pool.Poolable;
import neat.pool.PooledArrayList2;
import neat.pool.PooledHashMap;
import neat.pool.PooledStringBuilder;
import neat.pool.TextBuffer;
import neat.pool.ThreadedTask;
import neat.loader.Member;
import neat.pool.loader.RequestList;
import neat.loader.TaskRequest;
import neat.system.Actor;
import neat.system.Recyclable;
import neat.system.applet.AppletHost2;
import neat.system.graphics.renderer.Drawable;
import neat.system.graphics.renderer.RenderLayer;
import neat.system.graphics.renderer.RenderObject;
import neat.system.graphics.renderer.Scene;

/**
 * Abstract base whose concrete subclass supplies delete(); everything else (owner binding, world
 * helpers, render bookkeeping, timer, fetcher, logging) lives here and shares the per-instance
 * fields set up in reuse().
 */
public abstract class SceneBase implements Recyclable {

	// ------------------------------------------------------------------------
	// Build codes
	// ------------------------------------------------------------------------

	private static final int CODE_4000 = 4000;
	/**
	 * Build identifiers; inside this class they appear only as case labels of the static switches
	 * below.
	 */
	private static final int CODE_4010 = 4010;
	private static final int CODE_4011 = 4011;
	private static final int CODE_4020 = 4020;
	private static final int CODE_4021 = 4021;
	private static final int CODE_3000 = 3000;
	private static final int CODE_3010 = 3010;
	private static final int CODE_3011 = 3011;
	private static final int CODE_2000 = 2000;
	private static final int CODE_2010 = 2010;
	private static final int CODE_2011 = 2011;
	private static final int CODE_2012 = 2012;
	private static final int CODE_2020 = 2020;
	private static final int CODE_2021 = 2021;
	private static final int CODE_2022 = 2022;
	private static final int CODE_2030 = 2030;
	private static final int CODE_2031 = 2031;
	private static final int CODE_2040 = 2040;
	private static final int CODE_2041 = 2041;
	private static final int CODE_2050 = 2050;
	private static final int CODE_2051 = 2051;
	private static final int CODE_2060 = 2060;
	private static final int CODE_2061 = 2061;
	private static final int CODE_2070 = 2070;
	private static final int CODE_2071 = 2071;
	private static final int CODE_2080 = 2080;
	private static final int CODE_2090 = 2090;
	private static final int CODE_2100 = 2100;
	private static final int CODE_2101 = 2101;
	private static final int CODE_2110 = 2110;
	private static final int CODE_2111 = 2111;
	private static final int CODE_2120 = 2120;
	private static final int CODE_2121 = 2121;
	private static final int CODE_1000 = 1000;
	private static final int CODE_1010 = 1010;
	private static final int CODE_1011 = 1011;
	private static final int CODE_1020 = 1020;
	private static final int CODE_1021 = 1021;
	private static final int CODE_1022 = 1022;
	private static final int CODE_1030 = 1030;
	private static final int CODE_1040 = 1040;
	private static final int CODE_1041 = 1041;
	private static final int CODE_1050 = 1050;
	private static final int CODE_1051 = 1051;
	private static final int CODE_1060 = 1060;
	private static final int CODE_1061 = 1061;
	private static final int CODE_0 = 0;
	private static final int CODE_10 = 10;
	private static final int CODE_11 = 11;
	private static final int CODE_12 = 12;
	private static final int CODE_20 = 20;
	private static final int CODE_30 = 30;
	private static final int CODE_40 = 40;
	private static final int CODE_50 = 50;
	private static final int CODE_60 = 60;
	private static final int CODE_70 = 70;
	private static final int CODE_71 = 71;
	private static final int CODE_80 = 80;
	private static final int CODE_90 = 90;
	private static final int CODE_91 = 91;
	private static final int CODE_92 = 92;
	private static final int CODE_93 = 93;
	private static final int CODE_94 = 94;
	private static final int CODE_95 = 95;
	private static final int CODE_96 = 96;
	private static final int CODE_97 = 97;
	private static final int CODE_100 = 100;
	private static final int CODE_101 = 101;
	private static final int CODE_110 = 110;
	private static final int CODE_111 = 111;
	private static final int CODE_120 = 120;
	private static final int CODE_121 = 121;

	// Build whose configuration the static blocks select.
	private static final int LAUNCH_WEB_BUILD = 2010;

	// ------------------------------------------------------------------------
	// Derived build flags
	// ------------------------------------------------------------------------

	public static boolean debugEnabled;
	public static boolean verboseEnabled;
	public static boolean loggingEnabled;
	public static TextBuffer logHost;
	public static int logPort;
	public static TextBuffer logPath;

	static {
		// LAUNCH_WEB_BUILD is 2010, which no case here lists, so the default branch runs: debug,
		// verbose and logging all stay off, logHost and logPath stay null, and logPort is 80.
		switch (LAUNCH_WEB_BUILD) {
		case CODE_12:
			debugEnabled = true;
			verboseEnabled = true;
			loggingEnabled = false;
			logHost = null;
			logPort = 80;
			logPath = null;
			break;

		case CODE_1011:
			debugEnabled = false;
			verboseEnabled = false;
			loggingEnabled = false;
			logHost = TextBuffer.obtainFrom(decodeText(""));
			logPort = 80;
			logPath = TextBuffer.obtainFrom(decodeText(""));
			break;

		default:
			debugEnabled = false;
			verboseEnabled = false;
			loggingEnabled = false;
			logHost = null;
			logPort = 80;
			logPath = null;
			break;
		}
	}

	public static boolean flag1;
	// Enables the check in isTampered().
	public static boolean flag2;

	static {
		// Build 2010 falls in the third group, giving flag1 true and flag2 false, so isTampered()
		// returns true without inspecting anything; only build 2012 turns flag2 on.
		switch (LAUNCH_WEB_BUILD) {
		case CODE_10:
		case CODE_50:
		case CODE_70:
		case CODE_110:
		case CODE_120:
			flag1 = true;
			flag2 = false;
			break;

		case CODE_1010:
		case CODE_1030:
		case CODE_1040:
		case CODE_1050:
		case CODE_1060:
			flag1 = true;
			flag2 = false;
			break;

		case CODE_2010:
		case CODE_2040:
		case CODE_2060:
		case CODE_2090:
		case CODE_2120:
			flag1 = true;
			flag2 = false;
			break;

		case CODE_2012:
			flag1 = true;
			flag2 = true;
			break;

		case CODE_3010:
			flag1 = true;
			flag2 = false;
			break;

		case CODE_4010:
			flag1 = true;
			flag2 = false;
			break;

		default:
			flag1 = false;
			flag2 = false;
			break;
		}
	}

	public static boolean flag3;

	static {
		// Build 2010 is listed in the first group, so flag3 is true.
		switch (LAUNCH_WEB_BUILD) {
		case CODE_2010:
		case CODE_2011:
		case CODE_2012:
		case CODE_2040:
			flag3 = true;
			break;

		case CODE_4010:
		case CODE_4020:
			flag3 = true;
			break;

		default:
			flag3 = false;
			break;
		}
	}

	public static boolean flag4;

	static {
		// flag4 is cleared only for the listed builds; 2010 is not among them and takes the
		// default, true.
		switch (LAUNCH_WEB_BUILD) {
		case CODE_2030:
		case CODE_2031:
		case CODE_2050:
		case CODE_2051:
		case CODE_2070:
		case CODE_2071:
		case CODE_2100:
		case CODE_2101:
		case CODE_2110:
		case CODE_2111:
			flag4 = false;
			break;

		default:
			flag4 = true;
			break;
		}
	}

	public static int num1;

	static {
		// num1 is 1 only for build 60; for 2010 it is 0.
		switch (LAUNCH_WEB_BUILD) {
		case CODE_60:
			num1 = 1;
			break;

		default:
			num1 = 0;
			break;
		}
	}

	public static final int MODE_DEFAULT = 0;
	public static final int MODE_ALTERNATE = 1;

	/**
	 * Computed during class initialisation, like every decodeText call in the static blocks.
	 */
	public static final String sceneTag = decodeText("");
	public static final String TEXT_A = "";
	public static final String TEXT_B = "";
	public static final String TEXT_C = "";
	public static final String TEXT_D = "";
	public static final String TEXT_E = "";
	public static final String TEXT_F = "";

	public static boolean flag5;
	public static boolean flag6;
	public static boolean flag7;
	public static int num2;
	public static boolean flag8;
	public static boolean flag9;

	static {
		// Build 2010 selects the third group: flag5, flag6 and flag7 true, num2 300, flag8 false
		// and flag9 true; only the 0–121 and 1010–1061 groups set flag8 instead of flag9.
		switch (LAUNCH_WEB_BUILD) {
		case CODE_10:
		case CODE_11:
		case CODE_12:
		case CODE_30:
		case CODE_50:
		case CODE_70:
		case CODE_71:
		case CODE_80:
		case CODE_91:
		case CODE_93:
		case CODE_95:
		case CODE_97:
		case CODE_110:
		case CODE_111:
		case CODE_120:
		case CODE_121:
			flag5 = true;
			flag6 = true;
			flag7 = true;
			num2 = 300;
			flag8 = true;
			flag9 = false;
			break;

		case CODE_1010:
		case CODE_1011:
		case CODE_1021:
		case CODE_1022:
		case CODE_1030:
		case CODE_1040:
		case CODE_1041:
		case CODE_1050:
		case CODE_1051:
		case CODE_1060:
		case CODE_1061:
			flag5 = true;
			flag6 = true;
			flag7 = true;
			num2 = 300;
			flag8 = true;
			flag9 = false;
			break;

		case CODE_2010:
		case CODE_2040:
		case CODE_2060:
		case CODE_2090:
		case CODE_2120:
			flag5 = true;
			flag6 = true;
			flag7 = true;
			num2 = 300;
			flag8 = false;
			flag9 = true;
			break;

		case CODE_2011:
		case CODE_2021:
		case CODE_2022:
		case CODE_2041:
		case CODE_2061:
		case CODE_2080:
		case CODE_2101:
		case CODE_2121:
			flag5 = true;
			flag6 = true;
			flag7 = true;
			num2 = 300;
			flag8 = false;
			flag9 = true;
			break;

		case CODE_4010:
			flag5 = true;
			flag6 = true;
			flag7 = true;
			num2 = 300;
			flag8 = false;
			flag9 = false;
			break;

		default:
			flag5 = false;
			flag6 = false;
			flag7 = false;
			num2 = 0;
			flag8 = false;
			flag9 = false;
			break;
		}
	}

	public static boolean flag10;
	public static int num3;
	public static int num4;
	public static int num5;
	public static int num6;
	public static int num7;

	static {
		// 2010 is not listed, so flag10 is false and num3 to num7 are all -1; num4 and num5 differ
		// from -1 only for build 50, where both are 2.
		switch (LAUNCH_WEB_BUILD) {
		case CODE_11:
		case CODE_91:
		case CODE_93:
		case CODE_95:
		case CODE_97:
		case CODE_111:
		case CODE_121:
			flag10 = true;
			num3 = 7;
			num4 = -1;
			num5 = -1;
			num6 = -1;
			num7 = -1;
			break;

		case CODE_50:
			flag10 = true;
			num3 = 5;
			num4 = 2;
			num5 = 2;
			num6 = -1;
			num7 = -1;
			break;

		case CODE_1011:
		case CODE_1021:
		case CODE_1022:
		case CODE_1041:
		case CODE_1051:
		case CODE_1061:
			flag10 = true;
			num3 = 10;
			num4 = -1;
			num5 = -1;
			num6 = -1;
			num7 = -1;
			break;

		case CODE_2011:
		case CODE_2021:
		case CODE_2022:
		case CODE_2031:
		case CODE_2041:
		case CODE_2051:
		case CODE_2061:
		case CODE_2071:
		case CODE_2080:
		case CODE_2101:
		case CODE_2111:
		case CODE_2121:
			flag10 = true;
			num3 = 10;
			num4 = -1;
			num5 = -1;
			num6 = -1;
			num7 = -1;
			break;

		case CODE_2012:
			flag10 = true;
			num3 = 22;
			num4 = -1;
			num5 = -1;
			num6 = -1;
			num7 = -1;
			break;

		default:
			flag10 = false;
			num3 = -1;
			num4 = -1;
			num5 = -1;
			num6 = -1;
			num7 = -1;
			break;
		}
	}

	public static boolean flag11;
	public static int num8;
	public static boolean flag12;

	static {
		// Build 2010 takes the default: flag11 false, num8 0 and flag12 false; flag12 is false on
		// every branch.
		switch (LAUNCH_WEB_BUILD) {
		case CODE_11:
		case CODE_12:
		case CODE_30:
		case CODE_50:
		case CODE_70:
		case CODE_71:
		case CODE_80:
		case CODE_91:
		case CODE_93:
		case CODE_95:
		case CODE_97:
		case CODE_110:
		case CODE_111:
		case CODE_120:
		case CODE_121:
			flag11 = true;
			num8 = 5;
			flag12 = false;
			break;

		default:
			flag11 = false;
			num8 = 0;
			flag12 = false;
			break;
		}
	}

	public static boolean flag13;
	public static boolean flag14;
	public static boolean flag15;
	public static boolean flag16;
	public static boolean flag17;
	public static int num9;
	public static final int VARIANT_NONE = 0;
	public static final int VARIANT_ONE = 1;
	public static final int VARIANT_TWO = 2;
	public static int num10;
	public static int num11;
	public static int num12;
	public static int num13;

	static {
		// For 2010 the seventh named group applies: flag13 and flag14 true, the other flags false
		// and all numbers 0. num9 takes one of the VARIANT_ values, and num10 to num13 are nonzero
		// only for builds 2050 and 2110.
		switch (LAUNCH_WEB_BUILD) {
		case CODE_10:
		case CODE_11:
		case CODE_70:
			flag13 = true;
			flag14 = true;
			flag15 = true;
			flag16 = true;
			flag17 = false;
			num9 = 0;
			num10 = 0;
			num11 = 0;
			num12 = 0;
			num13 = 0;
			break;

		case CODE_12:
		case CODE_20:
		case CODE_30:
		case CODE_71:
		case CODE_80:
			flag13 = true;
			flag14 = true;
			flag15 = false;
			flag16 = false;
			flag17 = false;
			num9 = 0;
			num10 = 0;
			num11 = 0;
			num12 = 0;
			num13 = 0;
			break;

		case CODE_40:
		case CODE_120:
		case CODE_121:
			flag13 = true;
			flag14 = false;
			flag15 = false;
			flag16 = false;
			flag17 = false;
			num9 = 0;
			num10 = 0;
			num11 = 0;
			num12 = 0;
			num13 = 0;
			break;

		case CODE_50:
		case CODE_100:
		case CODE_101:
			flag13 = false;
			flag14 = false;
			flag15 = false;
			flag16 = false;
			flag17 = false;
			num9 = 0;
			num10 = 0;
			num11 = 0;
			num12 = 0;
			num13 = 0;
			break;

		case CODE_90:
		case CODE_91:
		case CODE_92:
		case CODE_93:
		case CODE_94:
		case CODE_95:
		case CODE_97:
			flag13 = true;
			flag14 = false;
			flag15 = true;
			flag16 = false;
			flag17 = false;
			num9 = 0;
			num10 = 0;
			num11 = 0;
			num12 = 0;
			num13 = 0;
			break;

		case CODE_96:
			flag13 = true;
			flag14 = false;
			flag15 = true;
			flag16 = false;
			flag17 = false;
			num9 = 0;
			num10 = 0;
			num11 = 0;
			num12 = 0;
			num13 = 0;
			break;

		case CODE_110:
		case CODE_111:
			flag13 = true;
			flag14 = true;
			flag15 = true;
			flag16 = false;
			flag17 = false;
			num9 = 0;
			num10 = 0;
			num11 = 0;
			num12 = 0;
			num13 = 0;
			break;

		case CODE_1010:
		case CODE_1011:
		case CODE_1040:
		case CODE_1041:
		case CODE_1050:
		case CODE_1051:
			flag13 = true;
			flag14 = true;
			flag15 = false;
			flag16 = false;
			flag17 = false;
			num9 = 0;
			num10 = 0;
			num11 = 0;
			num12 = 0;
			num13 = 0;
			break;

		case CODE_1020:
		case CODE_1021:
		case CODE_1022:
			flag13 = false;
			flag14 = false;
			flag15 = false;
			flag16 = false;
			flag17 = false;
			num9 = 0;
			num10 = 0;
			num11 = 0;
			num12 = 0;
			num13 = 0;
			break;

		case CODE_1030:
			flag13 = true;
			flag14 = false;
			flag15 = true;
			flag16 = false;
			flag17 = false;
			num9 = 0;
			num10 = 0;
			num11 = 0;
			num12 = 0;
			num13 = 0;
			break;

		case CODE_1060:
		case CODE_1061:
			flag13 = true;
			flag14 = false;
			flag15 = false;
			flag16 = false;
			flag17 = false;
			num9 = 0;
			num10 = 0;
			num11 = 0;
			num12 = 0;
			num13 = 0;
			break;

		case CODE_2010:
		case CODE_2011:
		case CODE_2012:
		case CODE_2060:
		case CODE_2061:
		case CODE_2080:
		case CODE_2090:
			flag13 = true;
			flag14 = true;
			flag15 = false;
			flag16 = false;
			flag17 = false;
			num9 = 0;
			num10 = 0;
			num11 = 0;
			num12 = 0;
			num13 = 0;
			break;

		case CODE_2020:
		case CODE_2021:
		case CODE_2022:
		case CODE_2030:
		case CODE_2031:
		case CODE_2040:
		case CODE_2041:
		case CODE_2070:
		case CODE_2071:
		case CODE_2100:
		case CODE_2101:
		case CODE_2120:
			flag13 = true;
			flag14 = false;
			flag15 = false;
			flag16 = false;
			flag17 = false;
			num9 = 0;
			num10 = 0;
			num11 = 0;
			num12 = 0;
			num13 = 0;
			break;

		case CODE_2050:
			flag13 = true;
			flag14 = false;
			flag15 = true;
			flag16 = true;
			flag17 = true;
			num9 = 1;
			num10 = 700;
			num11 = 470;
			num12 = 782;
			num13 = 495;
			break;

		case CODE_2051:
			flag13 = true;
			flag14 = false;
			flag15 = true;
			flag16 = true;
			flag17 = true;
			num9 = 1;
			num10 = 0;
			num11 = 0;
			num12 = 0;
			num13 = 0;
			break;

		case CODE_2110:
			flag13 = true;
			flag14 = false;
			flag15 = true;
			flag16 = true;
			flag17 = true;
			num9 = 2;
			num10 = 644;
			num11 = 516;
			num12 = 784;
			num13 = 568;
			break;

		case CODE_2111:
			flag13 = true;
			flag14 = false;
			flag15 = true;
			flag16 = true;
			flag17 = true;
			num9 = 2;
			num10 = 0;
			num11 = 0;
			num12 = 0;
			num13 = 0;
			break;

		case CODE_2121:
			flag13 = true;
			flag14 = false;
			flag15 = true;
			flag16 = true;
			flag17 = false;
			num9 = 0;
			num10 = 0;
			num11 = 0;
			num12 = 0;
			num13 = 0;
			break;

		case CODE_4010:
		case CODE_4020:
			flag13 = true;
			flag14 = true;
			flag15 = false;
			flag16 = false;
			flag17 = false;
			num9 = 0;
			num10 = 0;
			num11 = 0;
			num12 = 0;
			num13 = 0;
			break;

		default:
			flag13 = false;
			flag14 = false;
			flag15 = false;
			flag16 = false;
			flag17 = false;
			num9 = 0;
			num10 = 0;
			num11 = 0;
			num12 = 0;
			num13 = 0;
			break;
		}
	}

	public static boolean flag18;

	static {
		// Every listed build sets flag18 true and only the default sets it false; 2010 is listed,
		// so it is true.
		switch (LAUNCH_WEB_BUILD) {
		case CODE_10:
		case CODE_11:
		case CODE_70:
		case CODE_90:
		case CODE_91:
		case CODE_92:
		case CODE_93:
		case CODE_94:
		case CODE_95:
		case CODE_96:
		case CODE_97:
		case CODE_100:
		case CODE_101:
		case CODE_110:
		case CODE_111:
		case CODE_120:
		case CODE_121:
			flag18 = true;
			break;

		case CODE_1010:
		case CODE_1011:
		case CODE_1020:
		case CODE_1021:
		case CODE_1022:
		case CODE_1030:
		case CODE_1040:
		case CODE_1041:
		case CODE_1050:
		case CODE_1051:
		case CODE_1060:
		case CODE_1061:
			flag18 = true;
			break;

		case CODE_2010:
		case CODE_2011:
		case CODE_2012:
		case CODE_2020:
		case CODE_2021:
		case CODE_2022:
		case CODE_2030:
		case CODE_2031:
		case CODE_2040:
		case CODE_2041:
		case CODE_2050:
		case CODE_2051:
		case CODE_2060:
		case CODE_2061:
		case CODE_2070:
		case CODE_2071:
		case CODE_2080:
		case CODE_2090:
		case CODE_2100:
		case CODE_2101:
		case CODE_2110:
		case CODE_2111:
		case CODE_2120:
		case CODE_2121:
			flag18 = true;
			break;

		case CODE_4010:
		case CODE_4020:
			flag18 = true;
			break;

		default:
			flag18 = false;
			break;
		}
	}

	public static boolean flag19;
	public static boolean flag20;
	public static TextBuffer text1;
	public static int num14;
	public static TextBuffer text2;
	public static TextBuffer text3;
	public static TextBuffer text4;

	static {
		// Only builds 11, 1011 and 2011 fill text1 to text3; for 2010 the default leaves them null
		// and num14 at 80.
		switch (LAUNCH_WEB_BUILD) {
		case CODE_11:
			flag19 = true;
			flag20 = false;
			text1 = TextBuffer.obtainFrom(decodeText(""));
			num14 = 80;
			text2 = TextBuffer.obtainFrom(decodeText(""));
			text3 = TextBuffer.obtainFrom(decodeText(""));
			text4 = null;
			break;

		case CODE_1011:
			flag19 = true;
			flag20 = false;
			text1 = TextBuffer.obtainFrom(decodeText(""));
			num14 = 80;
			text2 = TextBuffer.obtainFrom(decodeText(""));
			text3 = TextBuffer.obtainFrom(decodeText(""));
			text4 = null;
			break;

		case CODE_2011:
			flag19 = true;
			flag20 = false;
			text1 = TextBuffer.obtainFrom(decodeText(""));
			num14 = 80;
			text2 = TextBuffer.obtainFrom(decodeText(""));
			text3 = TextBuffer.obtainFrom(decodeText(""));
			text4 = null;
			break;

		default:
			flag19 = false;
			flag20 = false;
			text1 = null;
			num14 = 80;
			text2 = null;
			text3 = null;
			text4 = null;
			break;
		}
	}

	public static boolean flag21;
	public static boolean flag22;
	public static boolean flag23;
	public static boolean flag24;
	public static TextBuffer text5;
	public static int num21;
	public static TextBuffer text6;
	public static TextBuffer text7;
	public static TextBuffer text8;
	public static boolean flag25;
	public static boolean flag26;
	public static boolean flag27;
	public static boolean flag28;
	public static TextBuffer text9;
	public static TextBuffer text10;
	public static boolean flag29;

	static {
		// Build 2010 shares its case with 2090: flags 21, 22, 24 to 27 true, text5 to text8 and
		// text10 obtained, text9 null and flag29 false.
		switch (LAUNCH_WEB_BUILD) {
		case CODE_10:
		case CODE_11:
		case CODE_70:
			flag21 = true;
			flag22 = true;
			flag23 = false;
			flag24 = true;
			text5 = TextBuffer.obtainFrom(decodeText(""));
			num21 = 80;
			text6 = TextBuffer.obtainFrom(decodeText(""));
			text7 = TextBuffer.obtainFrom(decodeText(""));
			text8 = TextBuffer.obtainFrom(decodeText(""));
			flag25 = true;
			flag26 = true;
			flag27 = true;
			flag28 = false;
			text9 = null;
			text10 = null;
			flag29 = false;
			break;

		case CODE_110:
		case CODE_1050:
			flag21 = true;
			flag22 = true;
			flag23 = false;
			flag24 = true;
			text5 = TextBuffer.obtainFrom(decodeText(""));
			num21 = 80;
			text6 = TextBuffer.obtainFrom(decodeText(""));
			text7 = TextBuffer.obtainFrom(decodeText(""));
			text8 = TextBuffer.obtainFrom(decodeText(""));
			flag25 = true;
			flag26 = true;
			flag27 = true;
			flag28 = true;
			text9 = null;
			text10 = TextBuffer.obtainFrom(decodeText(""));
			flag29 = false;
			break;

		case CODE_1010:
			flag21 = true;
			flag22 = true;
			flag23 = false;
			flag24 = true;
			text5 = TextBuffer.obtainFrom(decodeText(""));
			num21 = 80;
			text6 = TextBuffer.obtainFrom(decodeText(""));
			text7 = TextBuffer.obtainFrom(decodeText(""));
			text8 = TextBuffer.obtainFrom(decodeText(""));
			flag25 = true;
			flag26 = true;
			flag27 = true;
			flag28 = false;
			text9 = null;
			text10 = TextBuffer.obtainFrom(decodeText(""));
			flag29 = false;
			break;

		case CODE_1011:
			flag21 = true;
			flag22 = true;
			flag23 = false;
			flag24 = true;
			text5 = TextBuffer.obtainFrom(decodeText(""));
			num21 = 80;
			text6 = TextBuffer.obtainFrom(decodeText(""));
			text7 = TextBuffer.obtainFrom(decodeText(""));
			text8 = TextBuffer.obtainFrom(decodeText(""));
			flag25 = true;
			flag26 = true;
			flag27 = true;
			flag28 = false;
			text9 = null;
			text10 = null;
			flag29 = false;
			break;

		case CODE_1040:
			flag21 = true;
			flag22 = true;
			flag23 = false;
			flag24 = true;
			text5 = TextBuffer.obtainFrom(decodeText(""));
			num21 = 80;
			text6 = TextBuffer.obtainFrom(decodeText(""));
			text7 = TextBuffer.obtainFrom(decodeText(""));
			text8 = TextBuffer.obtainFrom(decodeText(""));
			flag25 = true;
			flag26 = true;
			flag27 = true;
			flag28 = true;
			text9 = null;
			text10 = TextBuffer.obtainFrom(decodeText(""));
			flag29 = false;
			break;

		case CODE_2010:
		case CODE_2090:
			flag21 = true;
			flag22 = true;
			flag23 = false;
			flag24 = true;
			text5 = TextBuffer.obtainFrom(decodeText(""));
			num21 = 80;
			text6 = TextBuffer.obtainFrom(decodeText(""));
			text7 = TextBuffer.obtainFrom(decodeText(""));
			text8 = TextBuffer.obtainFrom(decodeText(""));
			flag25 = true;
			flag26 = true;
			flag27 = true;
			flag28 = false;
			text9 = null;
			text10 = TextBuffer.obtainFrom(decodeText(""));
			flag29 = false;
			break;

		case CODE_2011:
			flag21 = true;
			flag22 = true;
			flag23 = false;
			flag24 = true;
			text5 = TextBuffer.obtainFrom(decodeText(""));
			num21 = 80;
			text6 = TextBuffer.obtainFrom(decodeText(""));
			text7 = TextBuffer.obtainFrom(decodeText(""));
			text8 = TextBuffer.obtainFrom(decodeText(""));
			flag25 = true;
			flag26 = true;
			flag27 = true;
			flag28 = false;
			text9 = null;
			text10 = null;
			flag29 = false;
			break;

		case CODE_2012:
			flag21 = true;
			flag22 = true;
			flag23 = false;
			flag24 = true;
			text5 = TextBuffer.obtainFrom(decodeText(""));
			num21 = 80;
			text6 = TextBuffer.obtainFrom(decodeText(""));
			text7 = TextBuffer.obtainFrom(decodeText(""));
			text8 = TextBuffer.obtainFrom(decodeText(""));
			flag25 = true;
			flag26 = true;
			flag27 = true;
			flag28 = false;
			text9 = null;
			text10 = TextBuffer.obtainFrom(decodeText(""));
			flag29 = true;
			break;

		case CODE_4010:
			flag21 = true;
			flag22 = true;
			flag23 = false;
			flag24 = true;
			text5 = TextBuffer.obtainFrom(decodeText(""));
			num21 = 80;
			text6 = TextBuffer.obtainFrom(decodeText(""));
			text7 = TextBuffer.obtainFrom(decodeText(""));
			text8 = TextBuffer.obtainFrom(decodeText(""));
			flag25 = true;
			flag26 = true;
			flag27 = true;
			flag28 = false;
			text9 = null;
			text10 = TextBuffer.obtainFrom(decodeText(""));
			flag29 = false;
			break;

		default:
			flag21 = false;
			flag22 = false;
			flag23 = false;
			flag24 = false;
			text5 = null;
			num21 = 80;
			text6 = null;
			text7 = null;
			text8 = null;
			flag25 = false;
			flag26 = false;
			flag27 = false;
			flag28 = false;
			text9 = null;
			text10 = null;
			flag29 = false;
			break;
		}
	}

	public static boolean flag30;
	public static boolean flag31;
	public static boolean flag32;
	public static boolean flag33;
	public static TextBuffer text11;
	public static boolean flag34;
	public static int num15;
	public static TextBuffer text12;
	public static TextBuffer text13;
	public static TextBuffer text14;
	public static TextBuffer text15;
	public static TextBuffer text16;
	public static TextBuffer text17;
	public static int num16;

	static {
		// 2010 falls in the first group, so all four of flag30 to flag33 are true and text11 to
		// text16 are obtained; num16 is 1 in every named case and -1 only in the default.
		switch (LAUNCH_WEB_BUILD) {
		case CODE_10:
		case CODE_70:
		case CODE_100:
		case CODE_110:
		case CODE_120:
		case CODE_1010:
		case CODE_1030:
		case CODE_1040:
		case CODE_1050:
		case CODE_1060:
		case CODE_2010:
		case CODE_2012:
		case CODE_2030:
		case CODE_2040:
		case CODE_2050:
		case CODE_2060:
		case CODE_2070:
		case CODE_2090:
		case CODE_2100:
		case CODE_2110:
		case CODE_2120:
		case CODE_4010:
		case CODE_4020:
			flag30 = true;
			flag31 = true;
			flag32 = true;
			flag33 = true;
			text11 = TextBuffer.obtainFrom(decodeText(""));
			flag34 = false;
			num15 = 80;
			text12 = TextBuffer.obtainFrom(decodeText(""));
			text13 = TextBuffer.obtainFrom(decodeText(""));
			text14 = TextBuffer.obtainFrom(decodeText(""));
			text15 = TextBuffer.obtainFrom(decodeText(""));
			text16 = TextBuffer.obtainFrom(decodeText(""));
			text17 = null;
			num16 = 1;
			break;

		case CODE_11:
		case CODE_111:
		case CODE_1011:
		case CODE_1051:
			flag30 = true;
			flag31 = false;
			flag32 = true;
			flag33 = true;
			text11 = TextBuffer.obtainFrom(decodeText(""));
			flag34 = false;
			num15 = 80;
			text12 = TextBuffer.obtainFrom(decodeText(""));
			text13 = TextBuffer.obtainFrom(decodeText(""));
			text14 = TextBuffer.obtainFrom(decodeText(""));
			text15 = TextBuffer.obtainFrom(decodeText(""));
			text16 = TextBuffer.obtainFrom(decodeText(""));
			text17 = null;
			num16 = 1;
			break;

		case CODE_90:
		case CODE_92:
		case CODE_94:
		case CODE_96:
		case CODE_1020:
		case CODE_2020:
			flag30 = true;
			flag31 = true;
			flag32 = true;
			flag33 = true;
			text11 = TextBuffer.obtainFrom(decodeText(""));
			flag34 = false;
			num15 = 80;
			text12 = TextBuffer.obtainFrom(decodeText(""));
			text13 = TextBuffer.obtainFrom(decodeText(""));
			text14 = TextBuffer.obtainFrom(decodeText(""));
			text15 = TextBuffer.obtainFrom(decodeText(""));
			text16 = TextBuffer.obtainFrom(decodeText(""));
			text17 = null;
			num16 = 1;
			break;

		case CODE_91:
		case CODE_93:
		case CODE_95:
		case CODE_97:
		case CODE_1021:
		case CODE_1022:
			flag30 = true;
			flag31 = false;
			flag32 = true;
			flag33 = true;
			text11 = null;
			flag34 = true;
			num15 = 80;
			text12 = TextBuffer.obtainFrom(decodeText(""));
			text13 = TextBuffer.obtainFrom(decodeText(""));
			text14 = TextBuffer.obtainFrom(decodeText(""));
			text15 = TextBuffer.obtainFrom(decodeText(""));
			text16 = TextBuffer.obtainFrom(decodeText(""));
			text17 = null;
			num16 = 1;
			break;

		case CODE_101:
			flag30 = true;
			flag31 = true;
			flag32 = false;
			flag33 = false;
			text11 = null;
			flag34 = false;
			num15 = 80;
			text12 = null;
			text13 = null;
			text14 = null;
			text15 = null;
			text16 = null;
			text17 = null;
			num16 = 1;
			break;

		case CODE_2011:
		case CODE_2021:
		case CODE_2022:
		case CODE_2031:
		case CODE_2041:
		case CODE_2051:
		case CODE_2061:
		case CODE_2071:
		case CODE_2080:
		case CODE_2101:
		case CODE_2111:
		case CODE_2121:
			flag30 = true;
			flag31 = true;
			flag32 = false;
			flag33 = false;
			text11 = null;
			flag34 = false;
			num15 = 80;
			text12 = null;
			text13 = null;
			text14 = null;
			text15 = null;
			text16 = null;
			text17 = null;
			num16 = 1;
			break;

		default:
			flag30 = false;
			flag31 = false;
			flag32 = false;
			flag33 = false;
			text11 = null;
			flag34 = false;
			num15 = 80;
			text12 = null;
			text13 = null;
			text14 = null;
			text15 = null;
			text16 = null;
			text17 = null;
			num16 = -1;
			break;
		}
	}

	public static final int SETTING_UNSET = -1;
	public static final int SETTING_OFF = 0;
	public static final int SETTING_ON = 1;

	// Trial timer: enabled flag, limit in minutes and storage key text.
	public static boolean flag35;
	public static int num17;
	public static String timerName;

	static {
		// Every branch, the default included, assigns timerName, so the timerKey initialiser below
		// always sees it set. Build 2010 enables the timer with a 60-minute limit; 2012 allows
		// 180.
		switch (LAUNCH_WEB_BUILD) {
		case CODE_10:
		case CODE_70:
		case CODE_110:
		case CODE_120:
			flag35 = true;
			num17 = 60;
			timerName = decodeText("");
			break;

		case CODE_1010:
		case CODE_1030:
		case CODE_1040:
		case CODE_1050:
		case CODE_1060:
			flag35 = true;
			num17 = 60;
			timerName = decodeText("");
			break;

		case CODE_2010:
		case CODE_2040:
		case CODE_2060:
		case CODE_2090:
		case CODE_2120:
			flag35 = true;
			num17 = 60;
			timerName = decodeText("");
			break;

		case CODE_2012:
			flag35 = true;
			num17 = 180;
			timerName = decodeText("");
			break;

		case CODE_4010:
			flag35 = true;
			num17 = 60;
			timerName = decodeText("");
			break;

		default:
			flag35 = false;
			num17 = -1;
			timerName = decodeText("");
			break;
		}
	}

	public static boolean flag36;
	public static boolean flag37;
	public static int num18;

	static {
		// Build 2010 turns on flag36 and flag37 and sets num18 to 1.
		switch (LAUNCH_WEB_BUILD) {
		case CODE_10:
		case CODE_70:
		case CODE_90:
		case CODE_92:
		case CODE_94:
		case CODE_96:
		case CODE_110:
		case CODE_120:
			flag36 = true;
			flag37 = true;
			num18 = 1;
			break;

		case CODE_1010:
		case CODE_1020:
		case CODE_1030:
		case CODE_1040:
		case CODE_1050:
		case CODE_1060:
			flag36 = true;
			flag37 = true;
			num18 = 1;
			break;

		case CODE_2010:
		case CODE_2012:
		case CODE_2020:
		case CODE_2030:
		case CODE_2040:
		case CODE_2050:
		case CODE_2060:
		case CODE_2070:
		case CODE_2090:
		case CODE_2100:
		case CODE_2110:
		case CODE_2120:
			flag36 = true;
			flag37 = true;
			num18 = 1;
			break;

		case CODE_4010:
		case CODE_4020:
			flag36 = true;
			flag37 = true;
			num18 = 1;
			break;

		default:
			flag36 = false;
			flag37 = false;
			num18 = 0;
			break;
		}
	}

	public static boolean flag38;
	public static boolean flag39;
	public static TextBuffer text18;
	public static int num19;
	public static TextBuffer text19;

	static {
		// For 2010 both flags are true and text18 and text19 are obtained, with num19 at 80.
		switch (LAUNCH_WEB_BUILD) {
		case CODE_2010:
		case CODE_2040:
		case CODE_2060:
		case CODE_2090:
			flag38 = true;
			flag39 = true;
			text18 = TextBuffer.obtainFrom(decodeText(""));
			num19 = 80;
			text19 = TextBuffer.obtainFrom(decodeText(""));
			break;

		case CODE_4010:
			flag38 = true;
			flag39 = true;
			text18 = TextBuffer.obtainFrom(decodeText(""));
			num19 = 80;
			text19 = TextBuffer.obtainFrom(decodeText(""));
			break;

		default:
			flag38 = false;
			flag39 = false;
			text18 = null;
			num19 = 80;
			text19 = null;
			break;
		}
	}

	public static boolean flag40;
	public static boolean flag41;
	public static TextBuffer text20;
	public static int num20;
	public static TextBuffer text21;

	static {
		// Build 2010 shares the first case with 2012, enabling flag40 and flag41.
		switch (LAUNCH_WEB_BUILD) {
		case CODE_2010:
		case CODE_2012:
			flag40 = true;
			flag41 = true;
			text20 = TextBuffer.obtainFrom(decodeText(""));
			num20 = 80;
			text21 = TextBuffer.obtainFrom(decodeText(""));
			break;

		case CODE_2011:
			flag40 = true;
			flag41 = true;
			text20 = TextBuffer.obtainFrom(decodeText(""));
			num20 = 80;
			text21 = TextBuffer.obtainFrom(decodeText(""));
			break;

		case CODE_4010:
			flag40 = true;
			flag41 = true;
			text20 = TextBuffer.obtainFrom(decodeText(""));
			num20 = 80;
			text21 = TextBuffer.obtainFrom(decodeText(""));
			break;

		default:
			flag40 = false;
			flag41 = false;
			text20 = null;
			num20 = 80;
			text21 = null;
			break;
		}
	}

	public static boolean flag42;
	public static TextBuffer text22;
	public static TextBuffer text23;
	public static boolean flag43;
	public static TextBuffer text24;
	public static TextBuffer text25;
	public static TextBuffer text26;
	public static TextBuffer text27;
	public static TextBuffer text28;

	public static final TextBuffer text29;

	public static boolean flag44;
	public static TextBuffer text30;
	public static TextBuffer text31;

	static {
		// 2010 is not listed, so flag44 is false and text30 and text31 stay null.
		switch (LAUNCH_WEB_BUILD) {
		case CODE_91:
		case CODE_93:
		case CODE_95:
		case CODE_97:
		case CODE_1021:
		case CODE_1022:
		case CODE_2021:
		case CODE_2022:
			flag44 = true;
			text30 = TextBuffer.obtainFrom(decodeText(""));
			text31 = TextBuffer.obtainFrom(decodeText(""));
			break;

		default:
			flag44 = false;
			text30 = null;
			text31 = null;
			break;
		}

		// Assigned outside both switches because text29 is final and must be set exactly once
		// whatever the build.
		text29 = TextBuffer.obtainFrom(decodeText(""));

		// Only build 2101 sets flag42 and obtains text22 to text28; every other build, 2010
		// included, leaves them null and sets flag43 true.
		switch (LAUNCH_WEB_BUILD) {
		case CODE_2101:
			flag42 = true;
			text22 = TextBuffer.obtainFrom(decodeText(""));
			text23 = TextBuffer.obtainFrom(decodeText(""));
			flag43 = false;
			text24 = TextBuffer.obtainFrom(decodeText(""));
			text25 = TextBuffer.obtainFrom(decodeText(""));
			text26 = TextBuffer.obtainFrom(decodeText(""));
			text27 = TextBuffer.obtainFrom(decodeText(""));
			text28 = TextBuffer.obtainFrom(decodeText(""));
			break;

		default:
			flag42 = false;
			text22 = null;
			text23 = null;
			flag43 = true;
			text24 = null;
			text25 = null;
			text26 = null;
			text27 = null;
			text28 = null;
			break;
		}
	}

	/**
	 * Thresholds for isTampered(): a flagged instance compares each inspected field against
	 * LIMIT_LOW, an unflagged one against LIMIT_HIGH.
	 */
	private static final long LIMIT_LOW = 1089025211849L;
	private static final long LIMIT_HIGH = 1104577211849L;

	// Milliseconds per trial timer unit.
	private static final int SCALE_DIVISOR = 10;

	// Fixed-point scale of the path search (1024 = whole segment).
	private static final int BLOCK_SIZE = 1024;
	// The path search stops once the remaining step covers less than this.
	private static final int MIN_REGION = 128;

	// Key under which the remaining trial time is stored.
	private static final TextBuffer timerKey;
	static {
		// Must stay below the block that assigns timerName: static initialisers run in source
		// order, so placing this first would read timerName while it is still null.
		timerKey = TextBuffer.obtainFrom(timerName);
	}

	// Constants of the check value that guards the stored trial time.
	private static final long PRIME_MOD = 139L;
	private static final long MULT_FACTOR = 73L;
	private static final long ROUNDS = 4L;

	// ------------------------------------------------------------------------
	// Owner / lifecycle
	// ------------------------------------------------------------------------

	private Actor owner = null;
	/**
	 * Obtained in reuse() and deleted in recycle(); the node helpers below only delegate to it, so
	 * calling any of them outside that window meets a null world.
	 */
	private NodeManager world = null;
	private boolean flagged;
	private long flagTime;
	/**
	 * Prefixes combined with texture names; each setter stores its own duplicate and deletes it on
	 * replacement or in recycle().
	 */
	private TextBuffer keyA = null;
	private TextBuffer keyB = null;
	private TextBuffer keyC = null;
	/**
	 * itemsA is read by getTexture and releaseTexture, itemsB caches shared textures by combined
	 * name, and itemsC maps names to RenderObjects; releaseOverlays empties all three.
	 */
	private PooledHashMap itemsA = null;
	private PooledHashMap itemsB = null;
	private PooledHashMap itemsC = null;
	/**
	 * Every RenderLayer made through this class is added here and stays until releaseOverlay or
	 * releaseOverlays removes it.
	 */
	private PooledArrayList2 overlays = null;
	/**
	 * Output of moveAlongPath, read back through getPointerX and getPointerY.
	 */
	private int pointerX;
	private int pointerY;
	/**
	 * Replaced by moveAlongPath only when it returns false; the previous vector is deleted first.
	 */
	private UnitVector2 pathMap = null;
	/**
	 * Created on the first requestPath or requestPathResult call; the query methods below assume
	 * one of these has already run.
	 */
	private HttpFetcher pathFinder = null;
	private boolean pathLocked;
	private int pathRequests;
	/**
	 * Remaining trial time in units of SCALE_DIVISOR milliseconds; -1, set by reuse(), marks it as
	 * not yet loaded from storage.
	 */
	private long timeLeft;
	private long lastTick;
	private Reporter logger = null;
	private boolean reserved;
	/**
	 * Math.random() * 1E06 lies in [0, 1000000), so after the cast and +1 the id is between 1 and
	 * 1000000.
	 */
	private int sessionId = (int) (Math.random() * 1E06) + 1;
	public static boolean sharedFlag;

	// Inspects the volatile long fields of a looked-up actor against fixed
	// limits; an inspection failure counts as "not tampered".
	public boolean isTampered() {
		try {
			if (!flag2) {
				return true;
			}
			// lookup throws when no owner is attached; the catch below turns that into false.
			Actor owner = lookup((Object) decodeText(""));
			// getFields returns public fields only, inherited ones included, so private state of
			// the actor is never examined.
			Field[] fields = owner.getClass().getFields();
			for (int i = 0; i < fields.length; i++) {
				Field field = fields[i];
				// Only volatile fields are read; getLong widens int, short, char and byte values,
				// and any other field type throws, which the catch again turns into false.
				if (Modifier.isVolatile(field.getModifiers())) {
					long observed = field.getLong(owner);
					// A single field below its threshold is enough to return true; false means
					// every inspected field was at or above it.
					if (flagged) {
						if (observed < LIMIT_LOW) {
							return true;
						}
					} else if (observed < LIMIT_HIGH) {
						return true;
					}
				}
			}
			return false;
		} catch (Throwable ignored) {
		}
		return false;
	}

	public void attach(Actor newOwner) {
		// An instance has at most one owner; attaching a second without detaching the first
		// throws, with the new actor in the message.
		if (owner != null) {
			throw new RuntimeException(decodeText("") + newOwner);
		}
		owner = newOwner;
	}

	public boolean isAttached() {
		return owner != null;
	}

	public void detach(Actor expectedOwner) {
		// Detach must name the current owner; passing any other actor throws rather than silently
		// unbinding.
		if (owner == null) {
			throw new RuntimeException(decodeText(""));
		}
		if (owner != expectedOwner) {
			throw new RuntimeException(decodeText("")
					+ owner + decodeText("") + expectedOwner);
		}
		owner = null;
	}

	public Actor lookup(Object tag) {
		if (owner == null) {
			throw new RuntimeException(decodeText(""));
		}
		// All owner lookups go through resolve, so the renderer and input system are whatever the
		// owner maps their pool keys to.
		return owner.resolve(tag);
	}

	public Scene getRenderer() {
		if (owner == null) {
			throw new RuntimeException(decodeText(""));
		}
		return (Scene) owner.resolve(Scene.poolKey);
	}

	public AppletHost2 getInputSystem() {
		if (owner == null) {
			throw new RuntimeException(decodeText(""));
		}
		return (AppletHost2) owner.resolve(AppletHost2.contextKey);
	}

	protected NodeManager getWorldCore() {
		return world;
	}

	// ------------------------------------------------------------------------
	// World / node helpers (thin wrappers around NodeManager).
	// ------------------------------------------------------------------------

	public Node createEntity(BaseTile sceneObject) {
		// A subclass that implements NodeCallback is passed as the callback of every node it
		// creates, with no extra registration.
		if (this instanceof NodeCallback) {
			return world.attachWithCallback(sceneObject, (NodeCallback) this);
		}
		return world.attach(sceneObject);
	}

	public void releaseRequests(RequestList requests) {
		// Each request yields one polled member: BaseTile members become world nodes via
		// createEntity, anything else is deleted, and the iterator is deleted once isInUse reports
		// false.
		Poolable it = requests.iterator();
		while (it.isInUse()) {
			Member obj = ((TaskRequest) it.getValue()).pollNext();
			if (obj instanceof BaseTile) {
				createEntity((BaseTile) obj);
				continue;
			}
			obj.delete();
		}
		it.delete();
	}

	public void removeNode(Node peer) {
		world.detach(peer);
	}

	public void removeEntity(TextBuffer peer) {
		world.detachAll(peer);
	}

	public void clearWorld() {
		world.clear();
	}

	public boolean hasPeer(TextBuffer peer) {
		return world.hasPeer(peer);
	}

	public Node getNodeByPeer(TextBuffer peer) {
		return world.getNode(peer);
	}

	public Poolable getNodesFor(TextBuffer peer) {
		return world.getNodes(peer);
	}

	public Poolable nodeIterator() {
		return world.iterateNodes();
	}

	// ------------------------------------------------------------------------
	// Update gating
	// ------------------------------------------------------------------------

	public void pauseUpdates() {
		world.suspendAll();
	}

	public void resumeUpdates() {
		world.resumeAll();
	}

	public boolean hasPending() {
		return world.isPaused();
	}

	public void addListener(NodeListener listener) {
		world.addListener(listener);
	}

	public void removeListener(NodeListener listener) {
		world.removeListener(listener);
	}

	// ------------------------------------------------------------------------
	// Flag
	// ------------------------------------------------------------------------

	public void setFlag(boolean flag, long lastUpdatedTime) {
		// flagTime is only stored here; flagged also picks the threshold in isTampered and inverts
		// usesPooledRenderers.
		flagged = flag;
		flagTime = lastUpdatedTime;
	}

	public boolean isFlagged() {
		return flagged;
	}

	public long getFlagTime() {
		return flagTime;
	}

	// The AWT renderer makes no layered rects, so text images come from a pool there.
	public boolean usesPooledRenderers() {
		return !flagged;
	}

	// When set, labels keep their glyph sprites instead of one cached text image.
	public boolean isOverlayDisabled() {
		return reserved;
	}

	// ------------------------------------------------------------------------
	// Keys and render item maps
	// ------------------------------------------------------------------------

	public void setKeyA(TextBuffer newKey) {
		// The old key is deleted before the new one is stored, and a duplicate is kept so the
		// caller still owns its argument; passing null just clears keyA.
		if (keyA != null) {
			keyA.delete();
			keyA = null;
		}
		if (newKey != null) {
			keyA = newKey.duplicate();
		}
	}

	public TextBuffer getKeyA() {
		return keyA;
	}

	/**
	 * Both keys follow the setKeyA pattern independently, so either may be cleared with null while
	 * the other is replaced.
	 */
	public void setKeyBC(TextBuffer keyB, TextBuffer keyC) {
		if (this.keyB != null) {
			this.keyB.delete();
			this.keyB = null;
		}
		if (keyB != null) {
			this.keyB = keyB.duplicate();
		}

		if (this.keyC != null) {
			this.keyC.delete();
			this.keyC = null;
		}
		if (keyC != null) {
			this.keyC = keyC.duplicate();
		}
	}

	public TextBuffer getKeyB() {
		return keyB;
	}

	public TextBuffer getKeyC() {
		return keyC;
	}

	/**
	 * Empty hook that subclasses may override to append to a builder.
	 */
	public void onBuilder(PooledStringBuilder sb) {
	}

	public void releaseOverlays() {
		// Called for its owner check as well as the renderer: with no owner attached this throws
		// before any map is touched.
		Scene renderer = getRenderer();

		// Order of release: renderables in itemsC leave the renderer first, then tracked overlays,
		// then itemsA meshes are handed back through addBatch and itemsB meshes through
		// removeBatch; each map's keys are deleted after its pass.
		Poolable it = itemsC.iterator();
		while (it.isInUse()) {
			TextBuffer key = (TextBuffer) it.getValue();
			renderer.removeNode((RenderObject) itemsC.get(key));
		}
		it.delete();
		itemsC.deleteAllKeys();

		it = overlays.iterator();
		while (it.isInUse()) {
			renderer.removeObject((RenderLayer) it.getValue());
		}
		it.delete();
		overlays.clear();

		it = itemsA.iterator();
		while (it.isInUse()) {
			TextBuffer key = (TextBuffer) it.getValue();
			renderer.addBatch((Drawable) itemsA.get(key));
		}
		it.delete();
		itemsA.deleteAllKeys();

		it = itemsB.iterator();
		while (it.isInUse()) {
			TextBuffer key = (TextBuffer) it.getValue();
			renderer.removeBatch((Drawable) itemsB.get(key));
		}
		it.delete();
		itemsB.deleteAllKeys();
	}

	// ------------------------------------------------------------------------
	// Textures
	// ------------------------------------------------------------------------

	public Drawable getTexture(TextBuffer name, int flags) {
		// The lookup name is name combined with keyA; this temporary is deleted before returning,
		// so callers keep only the mesh.
		TextBuffer fullName = Errors.combine(name, keyA);
		Drawable mesh = (Drawable) itemsA.get(fullName);
		if (mesh == null) {
			// On a miss the renderer loads the texture; the result is not stored anywhere here and
			// may be null.
			mesh = getRenderer().loadTextureFlagged(fullName, flags, false);
		}
		fullName.delete();
		return mesh;
	}

	public void releaseTexture(TextBuffer name) {
		// Looks up the plain name, not the keyA-combined one used by getTexture, and throws when
		// itemsA has no entry for it.
		Drawable mesh = (Drawable) itemsA.get(name);
		if (mesh == null) {
			throw new RuntimeException(decodeText("") + name);
		}
		getRenderer().addBatch(mesh);
	}

	public Drawable getSharedTexture(TextBuffer name, int flags) {
		return getTextureCached(name, flags, false);
	}

	// Looks the texture up in itemsB, creating and caching it when absent;
	// pinned textures are kept when released.
	private Drawable getTextureCached(TextBuffer name, int flags, boolean pinned) {
		// Pinning only ever adds a lock to a cached mesh: an existing entry is locked when pinned
		// is true but never unlocked when it is false.
		TextBuffer fullName = Errors.combine(name, keyA);
		Drawable mesh = (Drawable) itemsB.get(fullName);
		if (mesh != null) {
			if (pinned) {
				mesh.setLocked(true);
			}
		} else {
			mesh = getRenderer().loadTexture(fullName, flags);
			if (mesh != null) {
				// A duplicate is handed to itemsB with the new mesh because fullName itself is
				// deleted a few lines below.
				itemsB.remove(fullName.duplicate(), mesh);
				mesh.setLocked(pinned);
			}
		}
		fullName.delete();
		return mesh;
	}

	public void releaseDrawable(Drawable mesh) {
		// Locked meshes are left alone; an unlocked one loses its itemsB entry, found by the name
		// in its image data, and goes back through removeBatch.
		if (!mesh.isLocked()) {
			TextBuffer name = mesh.getImageData();
			if (name != null) {
				itemsB.removeKey(name);
			}
			getRenderer().removeBatch(mesh);
		}
	}

	private void releaseIfUnused(Drawable mesh) {
		// Same as releaseDrawable, with the extra condition that no listeners remain on the mesh,
		// so a drawable still shared by another overlay is kept.
		if (!mesh.isLocked() && mesh.hasNoListeners()) {
			TextBuffer name = mesh.getImageData();
			if (name != null) {
				itemsB.removeKey(name);
			}
			getRenderer().removeBatch(mesh);
		}
	}

	public boolean preloadOverlayTexture(Member object, boolean flag) {
		if (object == null) {
			return false;
		}
		// Always 1, so a mesh that loads is released right away through releaseDrawable; the call
		// only reports whether the texture could be loaded.
		int release = 1;
		// Called for its check that an owner is attached; the returned renderer is not used.
		getRenderer();
		boolean loaded = false;
		try {
			if (object instanceof OverlayTexture) {
				OverlayTexture tile = (OverlayTexture) object;
				if (tile.imageName != null) {
					Drawable mesh = getTextureCached(tile.imageName, tile.imageFlags, false);
					if (mesh != null) {
						loaded = true;
						mesh.setBounds(tile.bounds);
						if (release != 0) {
							releaseDrawable(mesh);
						}
					}
				}
			}
		} catch (Throwable ignored) {
			loaded = false;
		}
		// The member is deleted on every path, including null-image and non-overlay members.
		object.delete();
		return loaded;
	}

	public boolean applyRootTexture(Member object) {
		// Clearing first returns the root node's previous mesh to the renderer and drops its
		// itemsC entry, so the node is re-registered below under the new name.
		clearSelection();
		boolean applied = false;
		if (object instanceof RootTexture) {
			RootTexture tile = (RootTexture) object;
			RenderObject root = getRenderer().getRootNode();
			if (tile.imageName != null) {
				// Flags of -1 are passed for root textures regardless of the tile.
				Drawable mesh = getTexture(tile.imageName, -1);
				if (mesh != null) {
					root.setParent(mesh);
					root.setVisible(true);
				}
			}
			// The layer is set even when the tile has no image or the texture fails to load.
			root.setLayer(tile.layer);
			// Registers the root node under a duplicate of the member's name; a non-null result
			// from the map call counts as a collision and throws.
			if (itemsC.remove(object.getName().duplicate(), root) != null) {
				throw new RuntimeException(decodeText("") + root);
			}
			applied = true;
		}
		object.delete();
		return applied;
	}

	// ------------------------------------------------------------------------
	// Renderables
	// ------------------------------------------------------------------------

	public void clearSelection() {
		Scene renderer = getRenderer();
		RenderObject selected = renderer.getRootNode();

		// The root node's mesh is detached and handed back through addBatch, the same way every
		// other path here releases a node's parent mesh.
		Drawable mesh = selected.getParent();
		if (mesh != null) {
			selected.removeParent();
			renderer.addBatch(mesh);
		}

		// Looks the key up by value, so the root node's registration is removed whatever name it
		// was stored under.
		TextBuffer key = (TextBuffer) itemsC.getKeyForValue(selected);
		if (key != null) {
			itemsC.removeKey(key);
		}
	}

	public RenderObject findSelectedRenderable() {
		Scene renderer = getRenderer();
		int rootWidth = renderer.getWidth();
		int rootHeight = renderer.getHeight();

		Poolable it = itemsC.iterator();
		// Returns the first renderable whose size equals the renderer's; for example a 640×480
		// renderer picks the first itemsC entry that is also 640×480. The iterator is deleted on
		// both exits.
		while (it.isInUse()) {
			TextBuffer key = (TextBuffer) it.getValue();
			RenderObject selected = (RenderObject) itemsC.get(key);
			if (selected.getWidth() == rootWidth && selected.getHeight() == rootHeight) {
				it.delete();
				return selected;
			}
		}
		it.delete();

		// With no full-size renderable, the renderer's root node is the fallback.
		return renderer.getRootNode();
	}

	public RenderObject resolveRenderable(TaskRequest request) {
		// Only one member is taken from the request; a null means nothing to build.
		Member object = request.pollNext();
		if (object == null) {
			return null;
		}
		if (!(object instanceof Texture)) {
			// Non-texture members are deleted here because createRenderable would not receive
			// them.
			object.delete();
			return null;
		}
		Texture tile = (Texture) object;
		return createRenderable(tile);
	}

	public RenderObject createRenderable(Member object) {
		// Returns null for a non-texture member but still deletes it, so the caller never has to.
		RenderObject node = null;
		if (object instanceof Texture) {
			Texture tile = (Texture) object;
			node = getRenderer().createNode();
			applyTile(node, tile);
			// Stored under a duplicate of the name because the member, and the name with it, is
			// deleted below; a non-null result from the map call throws.
			if (itemsC.remove(object.getName().duplicate(), node) != null) {
				throw new RuntimeException(decodeText("") + node);
			}
		}
		object.delete();
		return node;
	}

	public void applyRequest(RenderObject node, TaskRequest request) {
		// Updates an existing node from one polled member; the member is deleted on every path
		// that polls one.
		Member object = request.pollNext();
		if (object == null) {
			return;
		}
		if (!(object instanceof Texture)) {
			object.delete();
			return;
		}
		Texture tile = (Texture) object;
		applyTile(node, tile);
		object.delete();
	}

	public void detachRenderable(RenderObject node) {
		Drawable mesh = node.getParent();
		// The mesh goes back through addBatch only when the node had one.
		if (mesh != null) {
			node.removeParent();
			getRenderer().addBatch(mesh);
		}
	}

	public void applyTile(RenderObject node, Texture tile) {
		Scene renderer = getRenderer();

		// Any previous mesh is returned before the new one is applied, so reapplying a tile does
		// not leave the old mesh attached.
		Drawable mesh = node.getParent();
		if (mesh != null) {
			node.removeParent();
			renderer.addBatch(mesh);
		}

		// Set but not read afterwards.
		int textureSet = 0;
		if (tile.imageName != null) {
			mesh = getTexture(tile.imageName, tile.imageFlags);
			if (mesh != null) {
				node.setParent(mesh);
				mesh.setBounds(tile.bounds);
				textureSet = 1;
			}
		}

		// Negative values act as "leave unchanged": sourceHeight gates the snapshot rect and width
		// gates the bounds, each as a whole rect.
		if (tile.sourceHeight >= 0) {
			node.setSnapshotRect(tile.sourceX, tile.sourceY, tile.sourceWidth, tile.sourceHeight);
		}

		node.setVisible(tile.visible);

		if (tile.width >= 0) {
			node.setBounds(tile.x, tile.y, tile.width, tile.height);
		}

		// A negative offsetX clears the offset instead of keeping the old one.
		if (tile.offsetX >= 0.0F) {
			node.setOffset(tile.offsetX, tile.offsetY);
		} else {
			node.clearOffset();
		}

		node.setLayer(tile.layer);
	}

	public RenderObject replaceRenderable(Member object) {
		// An unknown name falls through to createRenderable, so this method both creates and
		// updates.
		RenderObject node = getRenderable(object.getName());
		if (node == null) {
			return createRenderable(object);
		}

		if (object instanceof Texture) {
			Texture tile = (Texture) object;

			// The parent is removed here, so applyTile's own release of the old mesh does not run;
			// instead both names are released through releaseTexture, which throws for any name
			// missing from itemsA.
			node.removeParent();
			if (tile.imageName != null) {
				releaseTexture(tile.imageName);
			}
			releaseTexture(tile.getName());
			applyTile(node, tile);
		}

		object.delete();
		return node;
	}

	public void removeRenderable(RenderObject node) {
		Scene renderer = getRenderer();
		// The root node is never stored as a regular renderable, so removing it only clears the
		// selection and leaves it in the renderer.
		if (renderer.getRootNode() == node) {
			clearSelection();
			return;
		}

		// Any other node must be registered in itemsC; an unknown node throws before the renderer
		// is touched.
		TextBuffer key = (TextBuffer) itemsC.getKeyForValue(node);
		if (key == null) {
			throw new RuntimeException(decodeText("") + key);
		}
		if (itemsC.removeKey(key) == null) {
			throw new RuntimeException(decodeText("") + key);
		}

		// The mesh is returned before the node is removed so it is not lost with the node.
		Drawable mesh = node.getParent();
		if (mesh != null) {
			node.removeParent();
			renderer.addBatch(mesh);
		}

		renderer.removeNode(node);
	}

	public RenderObject getRenderable(TextBuffer key) {
		return (RenderObject) itemsC.get(key);
	}

	public Poolable getItems() {
		// A live iterator over itemsC; the caller must delete it, as every loop in this class
		// does.
		return itemsC.iterator();
	}

	// ------------------------------------------------------------------------
	// Overlays
	// ------------------------------------------------------------------------

	public RenderLayer createOverlay() {
		// Tracked in overlays so releaseOverlay and releaseOverlays can find it later.
		RenderLayer overlay = getRenderer().createObject();
		overlays.add(overlay);
		return overlay;
	}

	public RenderLayer resolveOverlay(TaskRequest request) {
		Member object = request.pollNext();
		if (object == null) {
			return null;
		}
		// Members of any other type are deleted and no layer is created.
		if (!(object instanceof OverlayTexture)) {
			object.delete();
			return null;
		}
		OverlayTexture tile = (OverlayTexture) object;
		return createOverlayFrom(tile);
	}

	public RenderLayer createOverlayFrom(Member object) {
		RenderLayer overlay = null;
		if (object instanceof OverlayTexture) {
			OverlayTexture tile = (OverlayTexture) object;

			// Unlike createOverlay, this also applies the tile's image, geometry and targets; a
			// non-overlay member yields null but is still deleted.
			overlay = getRenderer().createObject();
			overlays.add(overlay);

			applyOverlay(overlay, tile);
		}
		object.delete();
		return overlay;
	}

	private void applyOverlay(RenderLayer overlay, OverlayTexture tile) {
		getRenderer();

		if (tile.imageName != null) {
			// Overlay textures are pinned, so releaseDrawable and releaseIfUnused leave them in
			// itemsB.
			Drawable mesh = getTextureCached(tile.imageName, tile.imageFlags, true);
			if (mesh != null) {
				mesh.resetFrame();

				Drawable prevParent = overlay.getDrawable();
				// The new mesh is set before the previous one is checked, so when both are the
				// same drawable it still has a listener and releaseIfUnused keeps it.
				overlay.setDrawable(mesh);
				if (prevParent != null) {
					releaseIfUnused(prevParent);
				}

				mesh.setBounds(tile.bounds);

				mesh.setActive(true);
			}
		}

		if (tile.sourceHeight >= 0) {
			overlay.setBounds(tile.sourceX, tile.sourceY, tile.sourceWidth, tile.sourceHeight);
		}

		overlay.setZOrder(tile.zOrder);

		// Size is skipped only below -999; width -1000 or less means "keep the current size",
		// while other negative widths are applied.
		if (tile.width > -1000) {
			overlay.setSize(tile.width, tile.height);
		}

		// Position, like sourceHeight, is skipped for a negative x.
		if (tile.x >= 0) {
			overlay.setPosition(tile.x, tile.y);
		}

		// A negative scaleX resets the scale instead of leaving the old one.
		if (tile.scaleX >= 0.0F) {
			overlay.setScale(tile.scaleX, tile.scaleY);
		} else {
			overlay.resetScale();
		}

		// An explicit targets list wins: only its named renderables become dirty regions.
		// Otherwise, with exclusions set, every itemsC renderable not excluded is added; with
		// neither, no regions are added.
		if (tile.targets != null) {
			Poolable it = tile.targets.iterator();
			while (it.isInUse()) {
				RenderObject node = getRenderable((TextBuffer) it.getValue());
				if (node != null) {
					overlay.addDirtyRegion(node);
				}
			}
			it.delete();
		} else if (tile.exclusions != null) {
			Poolable it = itemsC.iterator();
			while (it.isInUse()) {
				TextBuffer key = (TextBuffer) it.getValue();
				if (!tile.exclusions.contains(key)) {
					RenderObject node = getRenderable(key);
					if (node != null) {
						overlay.addDirtyRegion(node);
					}
				}
			}
			it.delete();
		}

		overlay.setEnabled(tile.enabled);
	}

	public void replaceOverlay(RenderLayer overlay, Member object) {
		if (object instanceof OverlayTexture) {
			OverlayTexture tile = (OverlayTexture) object;
			// The old drawable is cleared and released before applyOverlay so that a reapply
			// starts without a mesh.
			Drawable prevParent = overlay.getDrawable();
			overlay.clearDrawable();
			if (prevParent != null) {
				releaseIfUnused(prevParent);
			}
			applyOverlay(overlay, tile);
		}
		object.delete();
	}

	public void applyOverlayRequest(RenderLayer overlay, TaskRequest request) {
		// A null request or an empty poll leaves the overlay unchanged.
		if (request == null) {
			return;
		}
		Member object = request.pollNext();
		if (object == null) {
			return;
		}
		if (!(object instanceof OverlayTexture)) {
			object.delete();
			return;
		}
		OverlayTexture tile = (OverlayTexture) object;
		updateOverlay(overlay, tile);
		object.delete();
	}

	/**
	 * A lighter update than applyOverlay: the texture is not pinned, and z-order, size, scale,
	 * targets and the enabled state are untouched.
	 */
	public void updateOverlay(RenderLayer overlay, OverlayTexture tile) {
		getRenderer();

		if (tile.imageName != null) {
			Drawable mesh = getTextureCached(tile.imageName, tile.imageFlags, false);
			if (mesh != null) {
				mesh.resetFrame();

				Drawable prevParent = overlay.getDrawable();
				overlay.setDrawable(mesh);
				if (prevParent != null) {
					releaseIfUnused(prevParent);
				}
			}
		}

		// Pending bounds are cleared only when the overlay has no frames.
		if (overlay.getFrameCount() == 0) {
			overlay.clearPendingBounds();
		}

		if (tile.sourceHeight >= 0) {
			overlay.setBounds(tile.sourceX, tile.sourceY, tile.sourceWidth, tile.sourceHeight);
		}

		if (tile.x >= 0) {
			overlay.setPosition(tile.x, tile.y);
		}
	}

	public void releaseOverlay(RenderLayer overlay) {
		// Releasing an overlay this instance does not track throws before anything is reset.
		if (!overlays.remove(overlay)) {
			throw new RuntimeException(decodeText("") + overlay);
		}

		// The frame, pending bounds, scale and drawable are reset before the layer leaves the
		// renderer, and the old mesh is released only if nothing else listens to it.
		if (overlay.isFramePending()) {
			overlay.setFrame(0);
		}

		overlay.clearPendingBounds();

		overlay.resetScale();

		Drawable prevParent = overlay.getDrawable();
		overlay.clearDrawable();

		if (prevParent != null) {
			releaseIfUnused(prevParent);
		}

		getRenderer().removeObject(overlay);
	}

	// ------------------------------------------------------------------------
	// Geometry
	// ------------------------------------------------------------------------

	/*
	 * Moves from fromX,fromY toward toX,toY. The pointer ends at the target
	 * when the start is rejected, the move is empty or the target is not
	 * rejected (all return true; a rejected start throws unless returnEarly).
	 * Otherwise the pointer ends at the furthest accepted point found by a
	 * binary search along the segment, pathMap is rebuilt and false is
	 * returned.
	 */
	public boolean moveAlongPath(Probe origin, int fromX, int fromY,
			int toX, int toY, Probe targetMap, int pixelMargin, int tileMargin,
			boolean returnEarly) {
		// The pointer starts at the target so that every early return leaves it there.
		pointerX = toX;
		pointerY = toY;

		if (origin.isCompatible(fromX, fromY, targetMap, pixelMargin, tileMargin)) {
			if (!returnEarly) {
				throw new RuntimeException(decodeText("")
						+ origin + decodeText("") + fromX + decodeText("") + fromY
						+ decodeText("") + toX + decodeText("") + toY + decodeText("")
						+ targetMap + decodeText("") + pixelMargin + decodeText("")
						+ tileMargin);
			}
			return true;
		}

		// An empty move (start equals target) returns true with the pointer already on the target.
		int pixelDx = toX - fromX;
		int pixelDy = toY - fromY;
		if (pixelDx == 0 && pixelDy == 0) {
			return true;
		}

		int pointX = pixelDx;
		int pointY = pixelDy;

		// A target that isCompatible does not reject ends the search at once: the whole segment is
		// taken as reachable.
		if (!origin.isCompatible(toX, toY, targetMap, pixelMargin, tileMargin)) {
			return true;
		}

		// From here on the pointer moves only to points that were accepted, starting from the
		// start point.
		pointerX = fromX;
		pointerY = fromY;

		// The longer axis decides how many probes are worth making; for example a move from (0,0)
		// to (100,0) gives maxLen 100.
		int lenX = pointX < 0 ? -pointX : pointX;
		int lenY = pointY < 0 ? -pointY : pointY;
		int maxLen = lenX < lenY ? lenY : lenX;

		// Fraction of the segment in 1/BLOCK_SIZE units, halving the step each round.
		int fraction = BLOCK_SIZE / 2;
		int step = fraction / 2;
		// total starts at maxLen × 256 and halves with each probe, ending the search once it drops
		// below 128. With maxLen 100 it runs 25600, 12800, … 200, 100, so 8 probes are made; with
		// maxLen 1 only 2; step reaching 0 caps any search at 9 probes.
		int total = maxLen * step;
		do {
			// Adding BLOCK_SIZE/2 before dividing rounds to the nearest pixel: the first probe for
			// (0,0)→(100,0) is (100 × 512 + 512) / 1024 = 50.
			int x = fromX + (pointX * fraction + BLOCK_SIZE / 2) / BLOCK_SIZE;
			int y = fromY + (pointY * fraction + BLOCK_SIZE / 2) / BLOCK_SIZE;
			// A rejected point moves the probe back toward the start; an accepted one is stored as
			// the pointer and moves the probe forward, so the pointer always holds the furthest
			// accepted probe.
			if (origin.isCompatible(x, y, targetMap, pixelMargin, tileMargin)) {
				fraction -= step;
			} else {
				pointerX = x;
				pointerY = y;
				fraction += step;
			}
			step /= 2;
			if (step == 0) {
				break;
			}
			total /= 2;
		} while (total >= MIN_REGION);

		if (pathMap != null) {
			pathMap.delete();
		}
		// The vector for the final pointer is recomputed with the same probe arguments.
		pathMap = origin.resolve(pointerX, pointerY, targetMap, pixelMargin,
				tileMargin);

		return false;
	}

	public int getPointerX() {
		return pointerX;
	}

	public int getPointerY() {
		return pointerY;
	}

	public UnitVector2 getPathMap() {
		return pathMap;
	}

	public void exitApplication() {
		try {
			// Errors while clearing the renderer key are ignored, so the process always reaches
			// System.exit.
			getRenderer().registerKey(null);
		} catch (Throwable ignored) {
		}
		System.exit(0);
	}

	// ------------------------------------------------------------------------
	// Path fetcher
	// ------------------------------------------------------------------------

	public final TextBuffer requestPathResult(TextBuffer host, int port,
			TextBuffer fileName, boolean highDebug, int totalSeconds) {

		// The fetcher is created and started on first use and then reused for the life of this
		// instance.
		if (pathFinder == null) {
			pathFinder = HttpFetcher.getInstance();
			pathFinder.start();
		}

		// Locking blocks only new submissions; a request already running keeps going and can still
		// be read.
		if (pathLocked) {
			return null;
		}

		if (!pathFinder.submit(host, port, fileName, highDebug)) {
			return null;
		}
		// Counted only after a successful submit, even when the wait below times out.
		pathRequests++;

		// Five polls of 200 ms per second.
		int sleepCount = totalSeconds * 5;
		// Each poll sleeps 200 ms, so 3 seconds give 15 polls; a totalSeconds of zero or less
		// returns null right after submitting. The duplicate belongs to the caller.
		for (int i = 0; i < sleepCount; i++) {
			if (pathFinder.isDone()) {
				TextBuffer result = pathFinder.getResult();
				if (result == null) {
					return null;
				}
				return result.duplicate();
			}
			ThreadedTask.sleepQuietly(200L);
		}
		return null;
	}

	/**
	 * Non-blocking variant: it only submits, and the answer is collected later with
	 * takePathResult.
	 */
	public final boolean requestPath(TextBuffer host, int port,
			TextBuffer fileName, boolean highDebug) {

		if (pathFinder == null) {
			pathFinder = HttpFetcher.getInstance();
			pathFinder.start();
		}

		if (pathLocked) {
			return false;
		}

		if (!pathFinder.submit(host, port, fileName, highDebug)) {
			return false;
		}
		pathRequests++;
		return true;
	}

	public final boolean hasPathResult() {
		// Requires that one of the request methods has created pathFinder.
		return pathFinder.isPending() || pathFinder.isDone();
	}

	public final boolean hasPathFound() {
		return pathFinder.isDone();
	}

	public final int getPathRequestCount() {
		return pathRequests;
	}

	public final TextBuffer takePathResult() {
		// Returns null while a request is pending or before any has finished; a finished result is
		// duplicated so the caller can delete its copy.
		if (pathFinder.isPending()) {
			return null;
		}
		if (!pathFinder.isDone()) {
			return null;
		}
		TextBuffer result = pathFinder.getResult();
		if (result == null) {
			return null;
		}
		return result.duplicate();
	}

	public final void lockPathing() {
		pathLocked = true;
	}

	public final void unlockPathing() {
		pathLocked = false;
	}

	// ------------------------------------------------------------------------
	// Trial timer
	// ------------------------------------------------------------------------

	public void refreshTimer() {
		// With the timer disabled nothing is read or stored.
		if (!flag35) {
			return;
		}

		Scene renderer = getRenderer();

		// Loaded once per reuse(): with num17 at 60 the limit is (60 × 60 + 1) × 100 = 360100
		// units of 10 ms, one minute more than an hour… precisely 3601 seconds.
		if (timeLeft < 0L) {
			long limit = (num17 * 60 + 1) * 100;

			timeLeft = limit;
			try {
				TextBuffer stored = renderer.resolveKey(timerKey);
				// An empty or missing stored value keeps the full limit; any stored value starts
				// from 0, and only a value that passes the check below restores time.
				if (stored != null && stored.getLength() != 0) {
					timeLeft = 0L;

					// Stored form is (value + padding) * PRIME_MOD + value % PRIME_MOD;
					// the value is trusted only if it matches its check and range.
					long encoded = Errors.parseLong(stored);
					// Example: value 1000 has check 1000 % 139 = 27; the four terms start at 27 +
					// 73 + 139 = 239 and are multiplied by 73 each round, giving padding 239 ×
					// 394420 = 94266380, so the stored form is 94267380 × 139 + 27 = 13103165847,
					// which decodes back to 1000.
					if (encoded > 0L) {
						long check = encoded % PRIME_MOD;
						long body = encoded / PRIME_MOD;
						long padding = 0L;
						long term = check + MULT_FACTOR + PRIME_MOD;
						for (int i = 0; i < ROUNDS; i++) {
							padding += term;
							term *= MULT_FACTOR;
						}
						long value = body - padding;
						// A value that fails the remainder check or lies outside 0 to limit leaves
						// timeLeft at 0.
						if (value % PRIME_MOD == check && (value >= 0L && value <= limit)) {
							timeLeft = value;
						}
					}
				}
			} catch (Throwable ignored) {
				timeLeft = 0L;
			}
			// Starting the tick clock here means the first elapsed interval below is only the time
			// spent loading.
			lastTick = System.currentTimeMillis();
		}

		long now = System.currentTimeMillis();
		long elapsedMillis = now - lastTick;
		lastTick = now;

		// Elapsed milliseconds are rounded up to whole units: 25 ms removes (25 + 9) / 10 = 3
		// units. The result is clamped at 0.
		timeLeft -= (elapsedMillis + (SCALE_DIVISOR - 1)) / SCALE_DIVISOR;
		if (timeLeft <= 0L) {
			timeLeft = 0L;
		}

		// The remaining time is written back on every call with the same encoding that the load
		// step checks, so a later reuse() resumes from it.
		try {
			long value = timeLeft;
			long check = value % PRIME_MOD;
			long padding = 0L;
			long term = check + MULT_FACTOR + PRIME_MOD;
			for (int i = 0; i < ROUNDS; i++) {
				padding += term;
				term *= MULT_FACTOR;
			}
			TextBuffer encoded = TextBuffer.fromLong((value + padding) * PRIME_MOD + check);
			renderer.mapKey(timerKey, encoded);
			return;
		} catch (Throwable ignored) {
			// A failure while encoding or storing ends the remaining time.
			timeLeft = 0L;
		}
	}

	/**
	 * A disabled timer always reports time remaining; otherwise each call also charges the time
	 * elapsed since the previous call.
	 */
	public boolean isTimeRemaining() {
		if (!flag35) {
			return true;
		}
		refreshTimer();
		return timeLeft != 0L;
	}

	public int getMinutesLeft() {
		if (!flag35) {
			return -1;
		}
		refreshTimer();
		if (timeLeft < 0L) {
			return -1;
		}

		// Units become seconds (/100), then minutes rounded to nearest: 360100 units give (3601 +
		// 30) / 60 = 60; 2000 units give (20 + 30) / 60 = 0, which the next check raises to 1
		// because time is still left.
		long minutes = (timeLeft / 100L + 30L) / 60L;
		if (minutes == 0L && timeLeft > 0L) {
			return 1;
		}
		return (int) minutes;
	}

	public int getTimerLimit() {
		if (!flag35) {
			return -1;
		}
		return num17;
	}

	// ------------------------------------------------------------------------
	// Remote error reporting
	// ------------------------------------------------------------------------

	public void logException(Exception error) {
		// All logging methods do nothing unless loggingEnabled is set by the build switch.
		if (loggingEnabled) {
			String url = "";
			String siteurl = "";
			try {
				// Failures here are swallowed, leaving url and siteurl at whatever they held so
				// far.
				url = System.getProperty(decodeText(""));
				if (url.startsWith(decodeText(""))) {
					// Looks a class up by name, invokes its static no-argument method, and reads
					// one entry from the Properties it returns.
					siteurl = ((Properties) Class.forName(decodeText(""))
							.getMethod(decodeText(""), (Class[]) null)
							.invoke(null, (Object[]) null))
							.getProperty(decodeText(""));
				}
			} catch (Throwable ignored) {
			}

			// Rows are the stack trace lines, then the session id, then the two location strings
			// joined.
			Vector rows = stackTraceLines(error);
			rows.addElement(decodeText("") + sessionId);
			rows.addElement(decodeText("") + url + "" + siteurl);
			sendLog(rows);
		}
	}

	public void logMessage(String text) {
		if (loggingEnabled) {
			Vector rows = new Vector();
			rows.addElement(decodeText("") + sessionId);
			rows.addElement(text);
			sendLog(rows);
		}
	}

	/**
	 * Null arguments are skipped, so the report holds the session row followed by only the strings
	 * given.
	 */
	public void logDetails(String s1, String s2, String s3) {
		if (loggingEnabled) {
			Vector rows = new Vector();
			rows.addElement(decodeText("") + sessionId);
			if (s1 != null) {
				rows.addElement(s1);
			}
			if (s2 != null) {
				rows.addElement(s2);
			}
			if (s3 != null) {
				rows.addElement(s3);
			}
			sendLog(rows);
		}
	}

	private Vector stackTraceLines(Exception error) {
		// Prints the trace into memory and splits it into lines, one row per line.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		error.printStackTrace(pw);
		pw.close();

		StringReader sr = new StringReader(sw.getBuffer().toString());
		BufferedReader br = new BufferedReader(sr);

		Vector rows = new Vector();
		try {
			for (;;) {
				String line = br.readLine();
				if (line == null) {
					return rows;
				}
				rows.addElement(line);
			}
		} catch (IOException ioException) {
			// If reading fails, the rows gathered so far are kept and one row with the error
			// message is appended.
			rows.addElement(decodeText("") + ioException.getMessage());
		}
		return rows;
	}

	private void sendLog(Vector lines) {
		if (loggingEnabled) {
			// The reporter is obtained and started on first use, then reused until recycle()
			// deletes it.
			if (logger == null) {
				logger = Reporter.obtain();
				logger.start();
			}
			logger.submit(logHost, logPort, logPath, lines);
		}
	}

	// ------------------------------------------------------------------------
	// Start
	// ------------------------------------------------------------------------

	public void onStart() {
	}

	// ------------------------------------------------------------------------
	// Recyclable lifecycle
	// ------------------------------------------------------------------------

	public void reuse() {
		// Fresh pooled containers for every reuse; the owner is not set here, so attach() is still
		// needed before anything renderer-related runs.
		world = NodeManager.obtain();
		itemsA = PooledHashMap.obtain();
		itemsB = PooledHashMap.obtain();
		itemsC = PooledHashMap.obtain();
		overlays = PooledArrayList2.obtain();
		pathMap = UnitVector2.obtain();
		flagged = false;
		flagTime = 0L;
		// -1 makes the next refreshTimer reload the stored trial time.
		timeLeft = -1L;
		pathLocked = false;
		pathRequests = 0;
	}

	public void recycle() {
		// releaseOverlays needs the renderer, so it runs while owner is still attached and before
		// the maps are deleted; clearing owner earlier would make it throw.
		world.delete();
		world = null;

		releaseOverlays();
		itemsA.delete();
		itemsA = null;
		itemsB.delete();
		itemsB = null;
		itemsC.delete();
		itemsC = null;
		overlays.delete();
		overlays = null;

		pathMap.delete();
		pathMap = null;

		if (keyA != null) {
			keyA.delete();
			keyA = null;
		}
		if (keyB != null) {
			keyB.delete();
			keyB = null;
		}
		if (keyC != null) {
			keyC.delete();
			keyC = null;
		}

		// Owner is dropped without calling detach, so the instance can be attached again after the
		// next reuse().
		owner = null;

		// Fetcher and reporter exist only if they were used, hence the null checks.
		if (pathFinder != null) {
			pathFinder.delete();
			pathFinder = null;
		}

		if (logger != null) {
			logger.delete();
			logger = null;
		}
	}

	/**
	 * The concrete subclass decides how an instance is returned to its pool.
	 */
	public abstract void delete();

	// ------------------------------------------------------------------------
	// Decodes the XOR-obfuscated string literals (five-key cycle).
	// ------------------------------------------------------------------------

	private static String decodeText(String text) {
		final int K0 = 0x5C;
		final int K1 = 0x3A;
		final int K2 = 0x60;
		final int K3 = 0x0B;
		final int K4 = 0x30;

		// Each character is XORed with one of five keys chosen by its position modulo 5; for
		// example, position 7 uses K2 because 7 % 5 = 2. Applying the same method twice restores
		// the input.
		char[] chars = text.toCharArray();
		int len = chars.length;
		int pos = 0;

		do {
			int key;
			switch (pos % 5) {
				case 0:
					key = K0;
					break;
				case 1:
					key = K1;
					break;
				case 2:
					key = K2;
					break;
				case 3:
					key = K3;
					break;
				default:
					key = K4;
					break;
			}
			chars[pos] = (char) (chars[pos] ^ key);
			pos++;
		} while (pos < len);
		return new String(chars);
	}
}

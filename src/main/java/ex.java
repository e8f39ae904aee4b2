import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class ex extends MIDlet {

	runex rn = new runex(this);
	static String mygroup[]={"Видение 8-летней девочки",
							"Видение Неба и Ада",
							"Восемь часов на небесах",
							"Воскресение, необычные переживания",
							"Встреча с Триединым",
							"Галерея коронации праведников"
							};
	/** Passed as the size to Font.getFont. */
	public static int font_size=Font.SIZE_MEDIUM;
	public static int run_sk0=30;
	public static int run_sk=30;
	public static int keyF=0;
	public static boolean nextf=true;

    Display disp = Display.getDisplay(this);

    public void startApp() {
		// Only the first start makes the reader; a resume after pauseApp keeps its thread and screen.
		if (rn.reader==null) {
		rn.start();
		rn.runex2(0,0);
		}
		disp.setCurrent(rn);
    }
    public void pauseApp() {
    }
    public void destroyApp(boolean unconditional) {
    }
}

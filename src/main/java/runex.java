/*
 * A full-screen canvas switches between a book menu (mode 0) and a reading view (mode 1), redrawn
 * by a background thread that sleeps midlet.run_sk milliseconds between repaints. In reading mode,
 * the first paint after runex2 shows a loading picture and calls reader.read2 on
 * "<bookIndex>.txt". Later paints draw the text scrolled by tY, plus a picture whose position is
 * moved by the key direction flags. Commands open a settings form that writes font size, delay and
 * auto-continue into midlet fields, and a notes TextBox whose text is kept as record 1 of record
 * store "1".
 */
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class runex extends Canvas implements Runnable,CommandListener {
    private Command com_set = new Command("Настройки", Command.EXIT, 0);
	private Command com_sav = new Command("Сохранить", Command.SCREEN, 1);
    private Command com_m = new Command("menu", Command.SCREEN, 1);
	private Command com_msg = new Command("Сохранить", Command.SCREEN, 1);
	ChoiceGroup f_s; ChoiceGroup r_s; ChoiceGroup r_n;
	TextBox box;
	
	Image image;
    Image loadImage;
	int loadimgOk=0;
	m menu;
	
    ex midlet;
	int monX; //ширина монитора
    int monY; //высота
    int posX; //координаты
	int posY;
	/**
	 * Direction flags take the values -1, 0 or 1, and each paint moves the picture 2 pixels that
	 * way.
	 */
	int aposX=0;//направление движения координаты
	int aposY=0;
	int tY=0;//направление прокрутки
	int tF=0;
	
	/**
	 * Stays 0 until read2 has been called for the current book, and runex2 sets it back to 0.
	 */
	int theread=0;
	int bookIndex=0;
	/**
	 * Counts paints since the last runex2, wrapping to 0 past 100000. A FIRE press in reading mode
	 * only returns to the menu once count exceeds 5.
	 */
	int count=0;
	int maxsumb=25;
	int lineHeight=1;
	
	int mode=0;
	read reader;
	Display display;
	
	Font ft1 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	public runex(ex midlet) {
        this.midlet=midlet;
		setFullScreenMode(true);
        monY = getHeight();
        monX = getWidth();
        posX = (monX/2);
        posY =(monY/2);
		
		this.addCommand(com_m);
		this.setCommandListener(this);
    }
	/**
	 * Resets all reading state with a new reader, and serves both for opening a book and, as
	 * runex2(0,0), for returning to the menu.
	 */
	public void runex2(int book,int mode)
	{
		tY=0;
		reader = new read();
		reader.line=0;
		bookIndex=book;
		this.mode=mode;
		reader.monX=monX;reader.monY=monY;
		theread=0;count=0;
		lineHeight=ft1.getBaselinePosition();
		}
    public void start() {
              Thread t = new Thread(this);
              t.start();
    }

    public void run() {
              while(true) {
							  // Repaints while the picture is left of the right edge, while
							  // scrolling, for the first three paints after a reset, and always in
							  // menu mode.
							  if((posX<monX)|(tY!=0)|(count<3)|(mode==0))repaint();
                       try {
                          Thread.sleep(midlet.run_sk);
                       }catch(InterruptedException e) {}
              }
    }
	
    public void paint(Graphics g) {
				if((aposX==1)&(posX<this.getWidth()))posX+=2;
				if((aposY==1)&(posY<this.getHeight()))posY+=2;
				if((aposX==-1)&(posX>0))posX-=2;
				if((aposY==-1)&(posY>0))posY-=2;
				int W=g.getClipWidth();
				int H=g.getClipHeight();
				count=(count>100000?0:count+1);
				// On the first paint of a book, the loading picture is shown before read2 runs. If
				// the reader reports it is not reading, the next book is tried while bookIndex is
				// below mygroup.length.
				if((theread==0)&(mode==1))
				{
					g.fillRect(0,0,monX,monY);
					toimg2(g);
					// For example, bookIndex 2 on a 240-pixel-wide screen reads "2.txt" with a
					// second argument of 60.
					reader.read2(bookIndex+".txt",monX/4);
					theread=1;
					if(!(reader.reading))
					{
						if(bookIndex<midlet.mygroup.length)runex2(bookIndex+1,1);
						
						}

					
					}
				else
				if(mode==0)
				{
					// Built once. The menu has the mygroup entries followed by three fixed items,
					// whose positions key() relies on.
					if(menu==null)
					{
						menu=new m(midlet.mygroup,monX,monY);
						menu.append("Заметки");
						menu.append("Настройки");
						menu.append("Еще книги");
						
						}
					menu.to(g);

					}
				// Since theread was just set above, the same paint that started loading also draws
				// the text, unless runex2 reset it.
				if(theread>0)
				{
				g.setColor(255,240,220);
				g.fillRect(0,0,W,H);
				totxt(g);
				toimg(g);
				// Auto-continue: with 5 books, finishing book 3 opens book 4, and book 4 opens
				// nothing more.
				if((midlet.nextf)&(!(reader.reading)))
				{
					if(bookIndex<midlet.mygroup.length-1)runex2(bookIndex+1,1);
					}
				}
			}
			
    public void totxt(Graphics g)
	{
		g.setColor(0,0,0);
		reader.out_t(g,tY);
		}
	public void toimg(Graphics g)
	{
		// loadimgOk records that loading was tried, so the resource is requested only once.
		if(loadimgOk==0){try{image = Image.createImage("/1.png");}catch(IOException e){}loadimgOk=1;}
		if(loadimgOk==1){g.drawImage(image, posX, posY,  Graphics.TOP|Graphics.LEFT);}
		}
	public void toimg2(Graphics g)
	{
		if(loadImage==null){try{loadImage = Image.createImage("/load.gif");}catch(IOException e){}}
		// Centres a 128-pixel-wide picture: on a 240-pixel-wide screen x is 56.
		if(loadImage!=null){g.drawImage(loadImage, (monX-128)/2, monY/2-30,  Graphics.TOP|Graphics.LEFT);}
		}
	/**
	 * Index 0 in each choice group means keep the current value, and commandAction leaves the
	 * matching midlet field untouched for it.
	 */
	private void menuform()
		{
			String [] m_size = {"Предыдущий", "Средний", "Большой","Маленький"};
			String [] readsk = {"Предыдущая", "100 ms", "50 ms","15 ms","0 ms"};
			String [] readn = {"Предыдущее", "Да", "Нет"};
			Form form = new Form("Книги на http://books.example");
			f_s= new ChoiceGroup("Размер шрифта:", ChoiceGroup.POPUP, m_size, null);
			r_s = new ChoiceGroup("Скорость:", ChoiceGroup.POPUP, readsk, null);
			r_n = new ChoiceGroup("Автопродолжение:", ChoiceGroup.POPUP, readn, null);
			form.append("Настройки");
			form.append(f_s);
			form.append(r_s);
			form.append(r_n);
			form.addCommand(com_sav);
			form.setCommandListener(this);
			midlet.disp.setCurrent(form);
			}
	public void commandAction(Command c, Displayable d)
		{
			if (c == com_m){
				runex2(0,0);
			}
			if (c == com_set){
				menuform();
			}else
			if (c == com_sav){
				int f_size_n=f_s.getSelectedIndex();
				int r_speed_n=r_s.getSelectedIndex();
				int r_n_n=r_n.getSelectedIndex();
				// Index 3 maps to SIZE_SMALL even though it is listed last.
				if(f_size_n==1)midlet.font_size=Font.SIZE_MEDIUM;else
				if(f_size_n==2)midlet.font_size=Font.SIZE_LARGE;else
				if(f_size_n==3)midlet.font_size=Font.SIZE_SMALL;
				if(r_speed_n==1)midlet.run_sk=100;else
				if(r_speed_n==2)midlet.run_sk=50;else
				if(r_speed_n==3)midlet.run_sk=15;else
				if(r_speed_n==4)midlet.run_sk=0;
				if(r_n_n==1)midlet.nextf=true;else
				if(r_n_n==2)midlet.nextf=false;
				midlet.disp.setCurrent(this);
				}
			if (c == com_msg){
				putrec(box.getString());
				midlet.disp.setCurrent(this);
				}
			}
			
			/**
			 * Keeps one record only: it adds it to an empty store and otherwise overwrites record
			 * 1. The text is encoded with the platform default charset.
			 */
			public void putrec(String str)
	{
        try {
 
        	RecordStore rms = RecordStore.openRecordStore("1",true);
         
				
				int num=rms.getNumRecords();
				byte[] b=str.getBytes();
				if(num<1)rms.addRecord(b, 0, b.length);else rms.setRecord(1,b, 0, b.length);
			
            rms.closeRecordStore();
        } catch (RecordStoreException e) {
        }
		}
		/**
		 * Returns an empty string when the store does not exist, because opening without create
		 * throws a RecordStoreException that is caught here.
		 */
		public String getrec()
	{
		String ret="";
        try {
 
        	RecordStore rms = RecordStore.openRecordStore("1",false);
			if(rms.getNumRecords()>0){byte[] b=rms.getRecord(1);ret+=new String(b);}
            
            rms.closeRecordStore();
        } catch (RecordStoreException e) {
        }
		return ret;
		}
		
		void key()
		{
			if(mode==0)
			{
				// With 4 books, i is 6. Cursor 0–3 opens a book, 4 opens the notes, 5 opens the
				// settings and 6 requests the website.
				int i=(midlet.mygroup.length-1)+3;
				if(menu.kurs<i-2){runex2(menu.kurs,1);}else
				if(menu.kurs==i-2){
					box=new TextBox("Заметки",getrec(),3000,TextField.ANY);
					box.addCommand(com_msg);
					box.setCommandListener(this);
					midlet.disp.setCurrent(box);
					}else
				if(menu.kurs==i-1){menuform();}else
				if(menu.kurs==i){try{ if(midlet.platformRequest("http://books.example"))
									{
										midlet.destroyApp(false);
										midlet.notifyDestroyed();
									}}catch(ConnectionNotFoundException e){}}
				}
			// Picking a book above sets mode 1 but also resets count to 0, so this check does not
			// immediately send the reader back to the menu.
			if((mode==1)&(count>5))runex2(0,0);
			}
	
		protected void keyPressed(int keyCode) {

        switch (this.getGameAction(keyCode)) {
			case UP:
			     aposY=-1;
				 tY=-1;
				 if(mode==0)menu.key=-1;
                break;
            case LEFT: aposX =-1;break;
            case RIGHT: aposX =1;break;
            case DOWN :
				aposY=1;
				tY=1;
				if(mode==0)menu.key=1;
				break;
//FIRE - выбор пункта меню или возврат в меню
            case FIRE: key();break;
			case GAME_C:
				aposY=-1;
				tY=-1;
				break;
			case GAME_D:
				aposY=1;
				tY=1;
				break;
				case KEY_NUM2:
				     aposY=-1;
					 tY=-1;
				break;

				case KEY_NUM4:
					aposX=-1;
				break;

				case KEY_NUM6:
					aposX=1;
					break;

				case KEY_NUM8:
					aposY=1;
					tY=1;
					break;
        }
    }
	 /**
	  * Only the scroll and menu keys are cleared here. aposX and aposY keep their values, so the
	  * picture keeps moving until an edge or an opposite key stops it.
	  */
	 protected void keyReleased(int keyCode) {
        switch (this.getGameAction(keyCode)) {
            case UP: tY=0;
			if(mode==0)menu.key=0;
			break;
		    case DOWN: tY=0;if(mode==0)menu.key=0;break;
			case KEY_NUM2:
                
					tY=0;
					break;
			case KEY_NUM8:
                    tY=0;
					break;
        }
    }
	
}

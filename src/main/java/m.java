/*
 * Holds a titled list of entries and paints it with a highlighted cursor row; to() applies the
 * pending key to the cursor, throttles repeats and repaints.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class m {
	StringBuffer el[];
	StringBuffer tit;
	int monX,monY,key=0,num=0,kurs=0,count=0;
	Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
	int sumbH=1,coll=1;
	int crS[]=new int[3];
	int crF[]=new int[3];
	int line=0;
	m(String[] ss, int x,int y) {
		ex.keyF=0;
		num=ss.length;
		tit=new StringBuffer("Откровения и свидетельства");
		el=new StringBuffer[ss.length];
		for (int i=0;i<ss.length;i++) {
				el[i]=new StringBuffer(ss[i]);
		}
		monX=x;
		monY=y;
		sumbH=font.getBaselinePosition();
		// Visible rows, leaving one for the title.
		coll=monY/sumbH-1;
		crS[0]=0;crS[1]=0;crS[2]=0;
		crF[0]=0;crF[1]=0;crF[2]=200;
	}
	void append(String s) {
		StringBuffer[] el2=el;
		num=num+1;
		el=new StringBuffer[num];
		for (int i=0;i<el2.length;i++) el[i]=el2[i];
		el[num-1]=new StringBuffer(s);
	}
	void to(Graphics g) {
    int i=0;
    boolean r,l;
    int X,Y;
    r=key>0;
    l=key<0;
    // The cursor moves only inside 0..num-1.
    if (count==0) kurs=kurs+(((r&(kurs<num-1))|(l&(kurs>0)))?key:0);
    // With a key held, count runs 1..5 and then back to 0, so the cursor steps and the screen
    // repaints once every six calls.
    count=(((key!=0)|(count>0))&(count<5))?count+1:0;
       if (count==0) {
    g.setColor(200,200,255);
    g.fillRect(0, 0,monX, monY);
    int sh=sumbH;
    
	// Scrolls one row per repaint toward the cursor; e.g. coll=10, kurs=10, line=0 gives line=1.
	if ((kurs>line+(coll-1))&(line<num-1)) line=line+1;
       	if ((kurs<line)&(line>0)) line=line-1;
	g.setColor(0,0,0);
	g.drawString(new String(tit),3,0,Graphics.TOP|Graphics.LEFT);
			for (int k=0;(k<num)&(k<coll);k++) {
				i=k+line;				
				Y=((k+1)*sh)+3;X=0;
				if (kurs==i){
	g.setColor(crF[0],crF[1],crF[2]);
	g.fillRect(X, Y,monX, sh+3);
				g.setColor(255,255,255);
				g.drawString(new String(el[i]),X+1,Y,Graphics.TOP|Graphics.LEFT);
				} else {
	g.setColor(255,255,255);
	g.fillRect(X, Y+3,monX, sh);
				g.setColor(crS[0],crS[1],crS[2]);
				g.drawString(new String(el[i]),X+1,Y,Graphics.TOP|Graphics.LEFT);
				}
			}
    }
	}
}

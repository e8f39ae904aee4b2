/*
 * Pages through a text resource read as bytes, decoding UTF-8 and wrapping it into lines that fit
 * the screen width. Only a window of the file, absolute offsets buf_off up to buf_len, is held in
 * tb; t() slides it by buf_sh when a requested offset comes within buf_ost of either edge, and
 * getr reloads it. read2 must run first to load the start and reset state; out_t then wraps each
 * new line with towrap, caches its bounds in tx and draws a screenful.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class read {
	int clsumb=0,monX=176,monY=200,posX=monX/2,posY=monY/2;
	public int maxsumb=(monX/5)-6; int maxline=monY/10,tY=0; public int next_s=0,end; int theend=0,cols=0,line=0; public int nline=0;
	/**
	 * Per line index, start and end offset; row 0 is not drawn as a line, and tx[0][0] holds the
	 * last line index once the end is reached.
	 */
	int tx[][]=new int[10000][2];
	Font ft0 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, ex.font_size );
	int size_sumb=1,size_ot=12;
	StringBuffer tb;
	String nameread;
	int buf_off=0,buf_len=10000,buf_sh=5000,buf_lengt=0,buf_lenm=0,buf_ost=1000;
	boolean buf_end=true,buf_end2=true,reading=true;

	public void read2(String nameread, int maxsumb) {

			next_s=0;theend=0;
			
			this.nameread=nameread;
	    				tb=new StringBuffer(getr(nameread,buf_off,buf_len));
						clsumb=t().length();
					if (clsumb==0) {
						buf_end=false;
						tb=new StringBuffer("Ошибка. Если вы видите этот текст, значит ваш телефон плохо работает с файлами и не может поддержать работу этой программы. Совет: купите себе нормальный телефон и не покупайте всякий ширпотреб вроде самсунгов. Нормально должны работать телефоны nokia. Посетите сайт http://books.example там есть ява-книги работающие на большинстве телефонов. ");
						clsumb=t().length();
					}
					
	    				size_sumb=ft0.getBaselinePosition();
						maxline=monY/size_sumb;
						// A nonzero last-line mark means an earlier text was paged, so the line
						// cache is cleared.
						if (tx[0][0]>0) {
					for (int i=0;i<tx.length;i++) {
						tx[i][0]=0;
						tx[i][1]=0;
					}
				}
					this.maxsumb=maxsumb;
	}

	public void out_t(Graphics g,int dir) {
int str=0;
int missed=0;
				for (int k=1,ok=0,store=tx.length;(k<maxline+1)&(line+k<store);k++) {
					// A line is wrapped only the first time it is reached; later passes reuse tx.
					if ((tx[line+k][1]==0)&(theend==0)) {
						tx[line+k][0]=next_s;
						tx[line+k][1]=towrap(t());
						if (theend==1) tx[0][0]=line+k;
				   	}
					str=tx[line+k][0];
					ok=tx[line+k][1];
					if ((ok<=clsumb)&((line+k<=tx[0][0])|(theend==0))) {
					g.setFont(ft0);
					g.drawString(out2(str,ok),1,(k*size_sumb)-size_sumb,Graphics.TOP|Graphics.LEFT);
					}
					else missed++;
			}
			if ((dir==1)&((line<tx[0][0])|(theend==0))) line++;
			if ((dir==-1)&(line>0)) line--;
			// nothing left to draw on the screen
			if (missed>=maxline) reading=false;
	}
	/**
	 * Returns the decoded text between absolute offsets cl and cp, fetched through the window
	 * holding cl.
	 */
	public String out2(int cl,int cp) {
		char[] chr=new char[cp-cl];
		
		t(cl).getChars( cl-buf_off, cp-buf_off, chr,0);
		return serverToUnicode(new String(chr));
	}
	public int clsumb() {
		return clsumb;
	}
	public int towrap(String s) {
		int prev_s=0,next2_s=0;
		boolean flag=true;
		next2_s=next_s;
		// Adds space-separated words, at most ten, while the text from next_s to the next space
		// stays narrower than monX pixels.
		for (int i2=next_s,s2,j=0;((j<10)&(flag==true)&(i2<clsumb));j++) {
			s2=indexof(i2);
				if (ispix(next_s,s2)<monX) {
					prev_s=next_s;
					if (s2>-1) { next2_s=s2; } else next2_s=(clsumb()-next2_s<=maxsumb)?clsumb():next2_s;
					i2=next2_s+1; 
				} else flag=false;
			if ((s2==i2)|(s2==-1)) flag=false;
		}
		
		// A newline before the chosen end cuts the line there.
		int f=indexof('\n',next_s);
		if ((f>=0)&(f<next2_s)) next2_s=f;

					if (next2_s+1<clsumb) next_s=next2_s+1; else {
							theend=1;
								}
				if ((next_s>=clsumb)&(buf_end==false)) {
							theend=1;
								}
return next2_s; }
	public int indexof(int s2) {
		int s3=t().indexOf(32,s2-buf_off);
		if (s3>-1) s3=s3+buf_off;
		return s3;
		}
	public int indexof(char chr, int s2) {
		int s3=t().indexOf(chr,s2-buf_off);
		if (s3>-1) s3=s3+buf_off;
		return s3;
		}

	protected int ispix(int cl,int cp) {
		int p=0;
		if (cp-cl>0) {
		String str=serverToUnicode(t().substring(cl-buf_off, cp-buf_off));
		int len = str.length();
		char[] cb = new char[len];
		str.getChars(0, len, cb, 0);
		p=ft0.charsWidth( cb, 0, len);}
		return p;
	}
public String serverToUnicode(String s) {
StringBuffer dest;
int n, i;
char c, res;
	dest = new StringBuffer();
	// преобразуем UTF-8 в Unicode
	char[] chr=s.toCharArray();
	for (i = 0; i < chr.length; i++) {
			// если символ ASCII, оставляем как есть
		if (chr[i] < 0x80) {
			dest.append(chr[i]);	
			continue;
		}
			// если приведение невозможно, возвращаем исходную строку
		if (chr[i] > 0xef) return(s);
		
		if ((chr[i] | 0xe0) == chr[i]) { n = 2; } else
		if ((chr[i] | 0xc0) == chr[i]) { n = 1; } else {
			return(s);
		}
		// Worked: bytes 0xD0 0x9F give n=1, res=0xD0&0x1F=0x10, then (0x10<<6)|0x1F=0x41F.
		res = (char)(((int)chr[i]) & ((1 << (6 - n)) - 1));
		for (int j = 0; j < n; j++) {
			i++;
		if ((i == chr.length) || (chr[i] > 0xbf)) {
				return(s);
			}
			res = (char)((res << 6) | (chr[i] & 0x3f));
		}
		dest.append((char)res);
	}
	return dest.toString();
	}
	
public String t() { return t(next_s); }
	
	public String t(int getNext_s) {
		// With the defaults, a request at 9500 exceeds 10000-1000, so the window becomes
		// 5000..15000; a later request at 5500 is below 5000+1000 and moves it back to 0..10000.
		if ((getNext_s>buf_len-buf_ost)&((buf_len<buf_lenm)|(buf_lenm==0))) {
			while (getNext_s>buf_len-buf_ost) {
				buf_len=buf_len+buf_sh;
				buf_off=buf_off+buf_sh;
				}
			tb=new StringBuffer(getr(nameread,buf_off,buf_len));
			if (buf_end2==true) {
				 // The new window overlaps the old one, so only bytes past the farthest end read so
				 // far add to clsumb.
				 clsumb=Math.max(clsumb,buf_off+tb.length());
				 if (buf_end==false) {
				 	buf_end2=false;
				 	buf_lengt=clsumb;
				 	buf_lenm=buf_len;
				 }
				}
		}	
		if ((buf_off>=buf_sh)&(getNext_s<buf_off+buf_ost)) {
			while ((buf_off>=buf_sh)&(getNext_s<buf_off+buf_ost)) {
				buf_off=buf_off-buf_sh;
				buf_len=buf_len-buf_sh;
			}
			tb=new StringBuffer(getr(nameread,buf_off,buf_len));
		}
	return new String(tb);
	}	
public String getr(String nameread,int start,int end) {
    InputStream is = null;
    int sumb=0,s=1;
    char kt[];
    
    	String filln="";
			kt=new char [end-start];
    try {
    	is = getClass().getResourceAsStream("/"+nameread);

			// Each byte becomes one char, so multibyte text stays encoded until serverToUnicode.
			is.skip(start);
			for (sumb=0;(sumb<end-start)&(s>-1);sumb++) {
				s=is.read();
				kt[sumb]=(char)s;
			}
		// The loop also stored and counted the -1 end marker, so sumb is stepped back to drop it;
		// end of file clears buf_end.
		if (s<0) {buf_end=false;sumb--;}
		filln=new String(kt,0,sumb);

		is.close();
    } catch (IOException e) {
    System.out.println("Wrong encoding "+e);
    buf_end=false;
    }
    return filln;
}
}

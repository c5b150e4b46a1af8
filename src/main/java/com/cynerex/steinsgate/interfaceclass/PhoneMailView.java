/*
 * Lays out and paints one phone mail as a single scrollable image, and turns taps on marked
 * address text into selection events for a delegate. The static MailData helpers read fields from
 * a mail table whose "MetaData" entry is a string array. The view needs calls in this order:
 * initWithFrame stores the frame, body font, mode and engine. setMailData strips the inline tags
 * from the body, wraps it into lines, records the highlight ranges, sizes the view, adds any
 * attachment buttons and calls drawRect. drawRect paints the header for the mode and the body
 * text, and kdTouchesBegan hit-tests the character positions it records.
 */
package com.cynerex.steinsgate.interfaceclass;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.cynerex.steinsgate.gameclass.GameEngine;
import com.cynerex.steinsgate.gameclass.GlobalMacro;
import com.cynerex.steinsgate.gameclass.Layout;
import com.cynerex.steinsgate.otherclass.UIViewDraw;
import com.cynerex.steinsgate.util.Font;

import java.util.Hashtable;
import java.util.Vector;

import org.kd.base.KDDirector;
import org.kd.layers.KDButton;
import org.kd.layers.KDImageView;
import org.kd.nodes.KDImage;
import org.kd.types.CGPoint;
import org.kd.types.CGRect;
import org.kd.types.CGSize;

/**
 * The view keeps its layout state in public fields, m_textLines and m_textHighLights, which
 * drawRect reads. Only setMailData rebuilds them, so it must run before any draw.
 */
public class PhoneMailView extends UIViewDraw
{
    /**
     * Callback target for taps on the view; it must be assigned before the first tap, because
     * btnClick and kdTouchesBegan call it without a null check.
     */
    public interface PhoneMailViewDelegate
    {
        /**
         * nClickType is the index of the selected highlight in m_textHighLights, or -1 when a tap
         * landed outside every marked character or hit a button.
         */
        public void mailView(PhoneMailView pMailView,int nClickType);
        
        public void mailAttach(PhoneMailView pMailView);
    };
    
    /**
     * Stateless readers over a mail table. MetaData positions are read as [0] ID, [1] type, [2]
     * date as MMDD, [3] time as HHMM, [4] attached image number, and [5] onward reply values.
     */
    public static class MailData
    {
        /**
         * Formats the date with no zero padding.
         */
        public static String getMailDate(Hashtable<String, Object> mailData)
        {
            String[] metaData = (String[])(mailData.get("MetaData"));
            
            // The date is packed as month*100+day, so 1107 splits into month 11 and day 7 and
            // prints "11/7".
            int nDate = GlobalMacro.ObjectToInt(metaData[2]);
            int month = nDate/100;
            int day = nDate%100;
            
            return String.format("%d/%d", month,day);
        }
        
        /**
         * Same date split as getMailDate, plus the time packed as hour*100+minute.
         */
        public static String getMailDateTime(Hashtable<String, Object> mailData)
        {
            String[] metaData = (String[])(mailData.get("MetaData"));
            
            int nDate = GlobalMacro.ObjectToInt(metaData[2]);
            int nTime = GlobalMacro.ObjectToInt(metaData[3]);
            
            int month = nDate/100;
            int day = nDate%100;            
            int hour = nTime/100;
            int minute = nTime%100;          
            // Only the minute is zero-padded: time 905 gives hour 9 and minute 5, printed as
            // "9:05".
            return String.format("%d/%d %d:%02d", month,day,hour,minute);
        }
        
        public static String getMailSubject(Hashtable<String, Object> mailData)
        {
            return GlobalMacro.toStringAny(mailData.get("Subject"));
        }
        
        public static String getMailFromTo(Hashtable<String, Object> mailData)
        {
            return GlobalMacro.toStringAny(mailData.get("FromTo"));
        }
        
        public static String getMailContent(Hashtable<String, Object> mailData)
        {
            return GlobalMacro.toStringAny(mailData.get("Content"));
        }
        
        //得到邮件类型
        public static int getMailType(Hashtable<String, Object> mailData)
        {
            // Reads element 1 of MetaData as an int.
            String[] metaData = (String[])(mailData.get("MetaData"));
            
            return GlobalMacro.ObjectToInt(metaData[1]);
        }
        
        //得到邮件ID
        public static int getMailID(Hashtable<String, Object> mailData)
        {
            String[] metaData = (String[])(mailData.get("MetaData"));
            
            return GlobalMacro.ObjectToInt(metaData[0]);
        }
        
        //得到邮件附加图号
        public static int getMailAttach(Hashtable<String, Object> mailData)
        {
            String[] metaData = (String[])(mailData.get("MetaData"));
            
            // setMailData treats 999 here as having no attachment button.
            return GlobalMacro.ObjectToInt(metaData[4]);
        }
        
        /**
         * index counts from 0 within the reply values, so index 0 reads MetaData[5].
         */
        public static int getMailReply(Hashtable<String, Object> mailData,int index)
        {
            int value = 999;
            String[] metaData = (String[])(mailData.get("MetaData"));
            
            // When the array is too short, the default 999 is returned instead of throwing. For
            // example, with a 7-element array, indices 0 and 1 are read and index 2 yields 999.
            if(index+5 < metaData.length)
                value = GlobalMacro.ObjectToInt(metaData[index+5]);
            
            return value;
        }
    }
    
    /**
     * Gap between the top of the view and the subject separator in mode 22, which draws two header
     * rows.
     */
    public static final int MAIL_EDIT_BODY_TOP_MARGIN = 20;
    /**
     * Same gap for modes 4 and 5, which draw three header rows.
     */
    public static final int MAIL_BODY_TOP_MARGIN = 39;
    
    //换行时行宽预留的空间
    private int SCROLL_MARGIN = 25;
    /**
     * Tag used to find the body image view again, so a redraw replaces its image instead of adding
     * a second view.
     */
    private int CONTENTVIEW_TAG = 333333;  //字符的节点

    /**
     * Header images loaded per draw. drawRect releases each one right after painting it into the
     * bitmap.
     */
    private KDImage mail_icon1;
    private KDImage mail_icon2;
    private KDImage mail_icon3;
    private KDImage mail_icon4;
    
    //一个标签对应的数据
    public static String START="Start";
    public static String END="end";
    public static String COLOR="color";
    public static String RUBY="ruby";
    
    /**
     * Point size used for the header text and for measuring subject lines. The body text uses
     * mailContentFont, which is created with this same size.
     */
    public static int MAIL_FONT=16;
    //文本高亮标签列表
    public Vector<Object> m_textHighLights;
    //文本高亮Index
    public int m_nSelectedHighLight;
    //文本行信息
    public Vector<Object> m_textLines;
    //是否会有高亮效果
    public boolean addressEnable;
    //处理行高
    public int nLineHeight;
    //视图模式
    public int m_nMode;
    /**
     * Read for integer variable 3356, whose nonzero value picks an alternate set of header and
     * attachment image names.
     */
    public GameEngine m_pEngine;
    //邮件信息
    public Hashtable<String, Object> mail;
    //邮件中文本中Address区域
    public Vector<Hashtable<String, Object>> mailAddressRects;    
    //邮件中待处理的内容
    public String mailContent;    
    //正文的字体
    public Font mailContentFont;
    
    //mail的视图
    public KDImage m_vwContent;
    //代理
    public PhoneMailViewDelegate delegate;
    
    /**
     * @msg:手机邮件的初始化
     */
    public Object initWithFrame(CGRect rect, int mode, GameEngine pEngine)
    {
        // The frame must be set first, because setMailData wraps lines against its width and
        // drawRect sizes its bitmap from it.
        this.setFrame(rect);        
        this.mailContentFont = new Font(KDDirector.theApp, "DroidSans", MAIL_FONT);
        m_nSelectedHighLight = -1;
        m_nMode=mode;
        m_pEngine=pEngine;
        this.nLineHeight=22;       
        return this;
    }
    
    public int getLineHeigth()
    {
        return this.nLineHeight;
    }
    
    /**
     * @msg:设置邮件信息
     * 
     * @param mailData: 一封邮件的信息
     * @return: 最终的行数值
     */
    public int setMailData(Hashtable<String, Object> mailData)
    {
        // nAddresStart keeps the position from the last "\rs" tag until the next one, so a "\re"
        // pairs with the most recent start.
        int nCurrLine = 0;
        int nAddresStart = -1;
        this.mail = mailData;        
        m_textHighLights   = new Vector<Object>();
        m_textLines = new Vector<Object>();
        
        /**先过滤\rs \re \n */
        mailContent = MailData.getMailContent(mailData);
        
        // Wraps the body one character at a time. Each tag is cut out of mailContent in place and
        // i is stepped back, so the character that moves into position i is examined next. Every
        // remaining character lands in exactly one line in order, which keeps highlight indices
        // equal to drawRect's running character count.
        String chMsg = "";
        String chNextMsg = "";
        //不断读取字符并放入正文中
        for(int i=0;i<mailContent.length();i++)
        {
            // The remaining suffix is taken so the two- and three-character tags can be matched at
            // any position.
            String rest = mailContent.substring(i);
            //处理邮件地址
            if(rest.startsWith("\\rs"))
            {    
                // The start is the index, in the stripped text, of the first character after the
                // tag. In "a\rsbc\re", it is 1.
                nAddresStart=i; 
                mailContent= UIViewDraw.stringByReplacingCharactersInRange(mailContent, i, 3, "");
                i--;
            }
            else if(rest.startsWith("\\re"))
            {
                // The end is the last character before the closing tag, so "a\rsbc\re" becomes
                // "abc" with the inclusive range 1..2, which is blue by default.
                int nAddresEnd = i-1;
                mailContent = UIViewDraw.stringByReplacingCharactersInRange(mailContent, i, 3, "");                
                Hashtable<String, Object> highLight = new Hashtable<String, Object>();                
                highLight.put(START, nAddresStart);
                highLight.put(END, nAddresEnd);
                highLight.put(COLOR, Color.BLUE); //蓝色写地址
                m_textHighLights.add(highLight);
                i--;
            }
            else if(rest.startsWith("\\n"))
            {
                // A literal backslash-n sequence forces a new line. A body that begins with it
                // gets an empty first line.
                mailContent = UIViewDraw.stringByReplacingCharactersInRange(mailContent, i, 2, "");;
                i--;                
                nCurrLine++; 
                m_textLines.add("");
            }
            else
            {
                // The next character is looked ahead so that the listed closing punctuation is not
                // left to start a line by itself.
                chMsg = mailContent.substring(i,i+1);
                if(i+1<mailContent.length())
                    chNextMsg = mailContent.substring(i+1,i+2);
                else
                    chNextMsg = "";
                
                // A line is created lazily for the first character after the start or after a
                // newline tag.
                if(nCurrLine >= m_textLines.size())
                {
                    m_textLines.add("");
                }

                // The candidate line is measured with the new character appended. It fits while it
                // is no wider than the frame width minus SCROLL_MARGIN; with a 256-wide frame,
                // that limit is 231.
                String strLine=GlobalMacro.toStringAny(m_textLines.get(nCurrLine));
                strLine = strLine+chMsg;  //当前行的文字
                
                CGSize szPos=this.getStringSize(strLine,this.mailContentFont.m_strFontName,this.mailContentFont.m_nFontSize);
                if(szPos.width<=this.getFrame().size.width-SCROLL_MARGIN)
                { 
                    //这些标点不能放在开始的位置
                    if(chNextMsg.equals("。")||chNextMsg.equals("、")||chNextMsg.equals("』")||chNextMsg.equals("（")||chNextMsg.equals("）")||chNextMsg.equals("」"))
                    {
                        // When the next character is listed punctuation, the current character is
                        // wrapped together with it to a new line only if the two together would
                        // pass the full frame width, not the narrower limit.
                        CGSize szNext=this.getStringSize(chNextMsg,this.mailContentFont.m_strFontName,this.mailContentFont.m_nFontSize);
                        if(szPos.width+szNext.width>this.getFrame().size.width)     //当前行宽度+下一个字符宽度大于视图宽度
                        {
                            nCurrLine++;
                            m_textLines.add(chMsg);
                        }
                        else
                        {
                            m_textLines.set(nCurrLine, strLine);
                        }
                    }
                    else
                    {
                        m_textLines.set(nCurrLine, strLine);
                    }
                }  
                else
                {
                	//换行
                    nCurrLine++;  
                    // When the candidate is too wide, the character starts a new line, and later
                    // characters extend that line.
                    m_textLines.add(chMsg);  //添加到新的行里
                }
            }
        }
    
        // 给定的高度
        int nLineCount = 0;
        // Height budget in lines: the body lines plus 5 header rows in modes 4 and 5, or plus 4 in
        // the other modes.
        if( m_nMode == 4 || m_nMode == 5)
            nLineCount = m_textLines.size()+5;   // 页眉
        else
            nLineCount = m_textLines.size()+4;
        
        //如果是主题则加上主题的高度
        {
            // The title size here is always zero, so this block adds no lines; drawRect measures
            // the real subject height separately.
            CGSize titlesize = CGSize.zero();    
            nLineCount += (titlesize.height/this.nLineHeight);   // 主题行数   
        }
        
        // Rows are 22 apart by default. Three body lines in mode 5 give 8*22=176, which the next
        // line raises to 267; ten lines in mode 22 give 14*22=308.
        this.setHeight(this.nLineHeight*nLineCount); // 行高
        this.setHeight(this.height()<267.0f?267.0f:this.height()); // 正文高度 >=可见区域
        
        // The attachment button appears only when MetaData[4] is not 999.
        if(MailData.getMailAttach(mail)!=999)
        {
            KDImage mail_icons = KDImage.createImageWithFile("mail_content_05");
            // A nonzero engine variable picks a numbered image set, so a value of 2 loads
            // "mail_content20_05".
            int phoneType = GlobalMacro.ObjectToInt((m_pEngine.getValueForVariable(3356)));
            if(phoneType != 0)
                mail_icons = KDImage.createImageWithFile(String.format("mail_content%d_05", phoneType*10));
            
            // Both this button and the full-size button added next send btnClick.
            KDButton attachBut = new KDButton();
            attachBut.setFrame(Layout.PHONEMAIL_RECT1);
            attachBut.setImage(mail_icons, KDButton.CotrolState.Normal);
            attachBut.setImage(mail_icons, KDButton.CotrolState.Selected);
            attachBut.setTag(12293);
            attachBut.addTarget(this, "btnClick");  
            this.addSubview(attachBut);
            
            // Covers the whole frame as sized at this point, after the height update above.
            KDButton pBut = new KDButton();
            pBut.setFrame(0.0f,0.0f, this.getFrame().size.width, this.getFrame().size.height);
            pBut.addTarget(this, "btnClick");
            this.addSubview(pBut);
        }
        
        // The text must be painted after the line list and height are final, since the bitmap
        // takes the current frame size.
        this.drawRect();       
        // Returns the line budget computed above, not the pixel height.
        return nLineCount;
    } 
    
    // 按钮回调
    public void btnClick(Object send)
    {
        // A button tap clears any address selection and reports -1 to the delegate.
        m_nSelectedHighLight=-1;
        delegate.mailView(this, m_nSelectedHighLight);
    }
    
    /**
     * @msg:得到某个字符的标签数据
     * 
     * @param n: 字符的下标
     * @return: 地址ID
     */
    public int getHighLightNumOfCharacterAtIndex(int n)
    {
        // Scans the ranges in insertion order and returns the first one whose inclusive START..END
        // contains n. With a single range 1..2, n=2 gives 0 and n=3 gives -1.
        int i = 0;
        //依次读取各个标签，判断字符是否落在其范围内
        for ( i = 0; i < m_textHighLights.size(); ++i)
        {
            Hashtable<String, Object> highLight = (Hashtable<String, Object>)(m_textHighLights.get(i));
            
            int start=GlobalMacro.ObjectToInt(highLight.get(START));
            int end=GlobalMacro.ObjectToInt(highLight.get(END));
            
            if (n >= start && n <= end)
                return i;
        }
        return -1;
    }
    
    /**
     * @msg:绘制邮件头与正文文字
     */
    public void drawRect()
    {               
         // The whole view is repainted into a new bitmap sized to the frame in pixels, so
         // setMailData must have set the height first.
         Bitmap tmpBitmap = Bitmap.createBitmap(KDDirector.lp2px(this.getFrame().size.width), KDDirector.lp2px(this.getFrame().size.height), Bitmap.Config.ARGB_8888); 
         Canvas canvas = new Canvas(tmpBitmap);
         Paint paint=new Paint();
         int iCHA=0;
         int iLine=0;
         
         paint.setAntiAlias(true);
         // Rebuilt on every draw, so hit targets always match the current layout and selection
         // colors.
         this.mailAddressRects=new Vector<Hashtable<String, Object>>();

         // Base name for the header images; the engine variable switches it to a numbered set, as
         // in setMailData.
         String mail_icons = "mail_content";         
         if(GlobalMacro.ObjectToInt(this.m_pEngine.VAR_INT_VALUE(3356, 0, 0)) != 0)
              mail_icons = String.format("mail_content%d", GlobalMacro.ObjectToInt(this.m_pEngine.VAR_INT_VALUE(3356, 0, 0))*10); 
         int line_Height=0;
         float textStartPos=0;
         
         // Grows by one line height per wrapped subject line and decides where the separator and
         // body start.
         CGSize titlesize = CGSize.zero();
         
         // Modes 22, 5 and 4 each draw their own header. For any other mode, no header is drawn
         // and the body starts at y 0.
         switch( this.m_nMode )
         {
         // Two header rows: the sender or recipient row and the wrapped subject below it, with no
         // date row.
         case 22:
         {             
             mail_icon3 = KDImage.createImageWithFile(mail_icons + "_03");
             mail_icon4 = KDImage.createImageWithFile(mail_icons + "_04");
             
             // 画入新图标
             canvas.drawBitmap(mail_icon3.getBitmap(), 0.0f, 0.0f, paint);
             canvas.drawBitmap(mail_icon4.getBitmap(), 0.0f, 19.0f, paint);   
             
             KDImage.release(mail_icon3);
             KDImage.release(mail_icon4);
             
             // From to              
             paint.setTextSize(MAIL_FONT);
             canvas.drawText(MailData.getMailFromTo(mail), Layout.PHONEMAIL_RECT10.origin.x, Layout.PHONEMAIL_RECT10.origin.y+16.0f, paint);
             
             // 主题
             line_Height = (int)getStringSize("A", "DroidSans", MAIL_FONT).height+3;
             // Subject line spacing is the measured height of "A" plus 3. If the subject produces
             // no lines, the block below reserves MAIL_FONT instead.
             Vector<String> titleArray = wrapText(MailData.getMailSubject(mail), (int)Layout.PHONEMAIL_RECT11.size.width, "DroidSans", MAIL_FONT);
             for( int i=0; i<titleArray.size(); i++)
             {                 
                 int liney = (int)(Layout.PHONEMAIL_RECT11.origin.y+i*line_Height);
                 canvas.drawText(GlobalMacro.toStringAny(titleArray.elementAt(i)), Layout.PHONEMAIL_RECT11.origin.x, liney+16, paint);
                 titlesize.height += line_Height;
             }
             if (titlesize.height == 0)
                 titlesize.height += MAIL_FONT;
             // Separator under the subject; the body starts 3 units below it.
             canvas.drawLine(0,MAIL_EDIT_BODY_TOP_MARGIN+titlesize.height, 256.0f, MAIL_EDIT_BODY_TOP_MARGIN+titlesize.height, paint);
             textStartPos = MAIL_EDIT_BODY_TOP_MARGIN+titlesize.height+3;
         }
         break;
         // Three header rows: the date and time, the sender or recipient, and the subject, all
         // drawn in default black.
         case 5:
         {                        
             mail_icon1 = KDImage.createImageWithFile(mail_icons + "_01"); // 画入新图标
             mail_icon2 = KDImage.createImageWithFile(mail_icons + "_02"); 
             mail_icon3 = KDImage.createImageWithFile(mail_icons + "_04"); 
             
             // 画入新图标
             canvas.drawBitmap(mail_icon1.getBitmap(), 0.0f, 0.0f, paint);
             canvas.drawBitmap(mail_icon2.getBitmap(), 0.0f, 19.0f, paint);   
             canvas.drawBitmap(mail_icon3.getBitmap(), 0.0f, 38.0f, paint);  
             
             KDImage.release(mail_icon1);
             KDImage.release(mail_icon2);
             KDImage.release(mail_icon3);
             
             // Date & Time             
             paint.setTextSize(MAIL_FONT);
             canvas.drawText(MailData.getMailDateTime(mail), Layout.PHONEMAIL_RECT7.origin.x, Layout.PHONEMAIL_RECT7.origin.y+16.0f, paint);

             // From to              
             canvas.drawText(MailData.getMailFromTo(mail), Layout.PHONEMAIL_RECT8.origin.x, Layout.PHONEMAIL_RECT8.origin.y+16.0f, paint);
             
             // 主题
             line_Height = (int)getStringSize("A", "DroidSans", MAIL_FONT).height+3;
             Vector<String> titleArray = wrapText(MailData.getMailSubject(mail), (int)Layout.PHONEMAIL_RECT9.size.width, "DroidSans", MAIL_FONT);
             for( int i=0; i<titleArray.size(); i++)
             {                 
                 int liney = (int)(Layout.PHONEMAIL_RECT9.origin.y+i*line_Height);
                 canvas.drawText(GlobalMacro.toStringAny(titleArray.elementAt(i)), Layout.PHONEMAIL_RECT9.origin.x, liney+16, paint);
                 titlesize.height += line_Height;
             }
             if (titlesize.height == 0)
                 titlesize.height += MAIL_FONT;             
             
             // Since MAIL_BODY_TOP_MARGIN is 39, a one-line subject of height 22 puts the
             // separator at 61 and the body at 64.
             canvas.drawLine(0,MAIL_BODY_TOP_MARGIN+titlesize.height, 256.0f, MAIL_BODY_TOP_MARGIN+titlesize.height, paint);
             textStartPos = MAIL_BODY_TOP_MARGIN+titlesize.height+3;
         }
         break;
         // Same layout as mode 5 with a different image set, and the separator is drawn gray.
         case 4:
         {
             mail_icon1 = KDImage.createImageWithFile(mail_icons + "_01");
             mail_icon3 = KDImage.createImageWithFile(mail_icons + "_03");
             mail_icon4 = KDImage.createImageWithFile(mail_icons + "_04");
             
             // 画入新图标
             canvas.drawBitmap(mail_icon1.getBitmap(), 0.0f, 0.0f, paint);
             canvas.drawBitmap(mail_icon3.getBitmap(), 0.0f, 19.0f, paint);   
             canvas.drawBitmap(mail_icon4.getBitmap(), 0.0f, 38.0f, paint);
             
             KDImage.release(mail_icon1);
             KDImage.release(mail_icon3);
             KDImage.release(mail_icon4);
             
             // Date & Time             
             paint.setTextSize(MAIL_FONT);
             canvas.drawText(MailData.getMailDateTime(mail), Layout.PHONEMAIL_RECT7.origin.x, Layout.PHONEMAIL_RECT7.origin.y+16.0f, paint);

             // From to              
             canvas.drawText(MailData.getMailFromTo(mail), Layout.PHONEMAIL_RECT8.origin.x, Layout.PHONEMAIL_RECT8.origin.y+16.0f, paint);
             
             // 主题
             line_Height = (int)getStringSize("A", "DroidSans", MAIL_FONT).height+3;
             Vector<String> titleArray = wrapText(MailData.getMailSubject(mail), (int)Layout.PHONEMAIL_RECT9.size.width, "DroidSans", MAIL_FONT);
             for( int i=0; i<titleArray.size(); i++)
             {                 
                 int liney = (int)(Layout.PHONEMAIL_RECT9.origin.y+i*line_Height);
                 canvas.drawText(GlobalMacro.toStringAny(titleArray.elementAt(i)), Layout.PHONEMAIL_RECT9.origin.x, liney+16, paint);
                 titlesize.height += line_Height;
             }
             if (titlesize.height == 0)
                 titlesize.height += MAIL_FONT;
             // The color stays gray only until the body loop resets it to black for each
             // character.
             paint.setColor(Color.GRAY);
             canvas.drawLine(0,MAIL_BODY_TOP_MARGIN+titlesize.height, 256.0f, MAIL_BODY_TOP_MARGIN+titlesize.height, paint);
             textStartPos = MAIL_BODY_TOP_MARGIN+titlesize.height+3;
         }
         break;
         }        
         
         // Characters are drawn one by one so each can get its own highlight color and hit point.
         // iCHA counts characters across all lines in the same order setMailData filled them.
         for(int j=0;j<m_textLines.size();j++)
         {
             String line=GlobalMacro.toStringAny(m_textLines.get(j));         
             for (int i = 0; i < line.length(); i++)
             {         
                String character = line.substring(i,i+1);
                // x is the measured width of the characters before this one on the same line. The
                // y step of 22 is fixed here, separate from nLineHeight.
                String prevString=line.substring(0, i);
                CGSize szSize=this.getStringSize(prevString,mailContentFont.m_strFontName,mailContentFont.m_nFontSize);
                    
                // charPoint is the top-left of the character cell; the text baseline is drawn 16
                // below it.
                CGPoint charPoint = CGPoint.make(0.0f+szSize.width,iLine*22+textStartPos);
                
                paint.setColor(Color.BLACK);
                // Highlights are painted and made tappable only while addressEnable is true.
                // Otherwise, marked ranges draw in plain black.
                if(addressEnable)
                {
                	// Every character in the selected range is drawn white on a 19x20 blue box,
                	// and characters in the other ranges are drawn in blue.
                	int highLight = getHighLightNumOfCharacterAtIndex(iCHA);     
                	if(highLight != -1) 
                    {                    
                        if(m_nSelectedHighLight==highLight)
                        {                       
                            paint.setColor(Color.BLUE);
                            canvas.drawRect(charPoint.x, charPoint.y, charPoint.x+19.0f, charPoint.y+20.0f, paint);
                            paint.setColor(Color.WHITE);
                        }
                        else
                        {                        
                            paint.setColor(Color.BLUE);
                        }
                        
                        // One hit point per highlighted character, tagged with its range index,
                        // which kdTouchesBegan matches taps against.
                        Hashtable<String, Object> pointData=new Hashtable<String, Object>();
                        pointData.put("POINT", charPoint);
                        pointData.put("ID", highLight);
                        mailAddressRects.add(pointData);
                    
                        // Touch is turned on whenever at least one highlighted character is drawn.
                        this.setIsTouchEnabled(true);
                    }
                    else
                    {
                        paint.setColor(Color.BLACK);
                    }
                 }

                 // The font and size are reapplied per character because the header code may have
                 // changed the paint.
                 paint.setTypeface(Typeface.create(mailContentFont.m_strFontName, Typeface.NORMAL));
                 paint.setTextSize(mailContentFont.m_nFontSize);
                 canvas.drawText(character, charPoint.x, charPoint.y+16.0f, paint);
                 iCHA++;
                 }            
                          
                 // Advances one row per stored line, including empty lines from newline tags.
                 iLine++;
              }
    
              // The image view receives a bitmap cut from the full painted area of tmpBitmap.
              m_vwContent = KDImage.createImageWithBitmap(Bitmap.createBitmap(tmpBitmap, KDDirector.lp2px(0.0f), KDDirector.lp2px(0.0f), KDDirector.lp2px(this.getFrame().size.width),KDDirector.lp2px(this.getFrame().size.height))); 
              
              // On the first draw, a tagged image view is added. Later draws find it by tag and
              // only swap its image.
              KDImageView imageView=(KDImageView)this.getChild(CONTENTVIEW_TAG);

              if(imageView==null)
              {
                  KDImageView newImageView=new KDImageView();
                  newImageView.initWithImage(m_vwContent);
                  newImageView.setTag(CONTENTVIEW_TAG);
                  newImageView.setFrame(KDDirector.lp2px(0.0f), KDDirector.lp2px(0.0f),KDDirector.lp2px(this.getFrame().size.width),KDDirector.lp2px(this.getFrame().size.height)); 
                  this.addSubview(newImageView);
              }
              else
              {
                  imageView.setImage(m_vwContent);
              }
          }
      
          /**
           * Hit-tests against 24x24 squares anchored at each recorded character point, so a tap
           * slightly right of or below a character still selects its range. A hit selects that
           * range, notifies the delegate, repaints and turns touch off. A miss clears the
           * selection to -1, notifies and repaints. Every path reports the event as handled.
           */
          public boolean kdTouchesBegan(MotionEvent event) 
          {
          // Touch coordinates are converted to this view's space, so they match the points
          // recorded in drawRect.
          CGPoint point = this.convertToNodeSpace(event.getX(), event.getY());
          // Points left of or above the view are ignored without changing the selection.
          if (point.x < 0 || point.y < 0)
              return true;
          
          for (Hashtable<String, Object> pointData : mailAddressRects) 
          {
              CGPoint charPoint = (CGPoint)(pointData.get("POINT"));
              CGRect charRect   = CGRect.make(charPoint.x, charPoint.y, 24.0f, 24.0f);
              if (charRect.contains(point.x, point.y)) 
              {
                  // The first square that contains the point wins; adjacent squares overlap
                  // because characters are narrower than 24.
                  m_nSelectedHighLight=GlobalMacro.ObjectToInt(pointData.get("ID"));
                  delegate.mailView(this, m_nSelectedHighLight);
                  this.drawRect();
                  // Touch is disabled after a selection; the next drawRect that paints a
                  // highlighted character turns it on again.
                  this.setIsTouchEnabled(false);
                  return true;
              }
          }
          // A tap that misses every highlighted character also notifies the delegate, with -1.
          m_nSelectedHighLight = -1;
          delegate.mailView(this,m_nSelectedHighLight);
          this.drawRect();
          
        return true;
      }
      
      /**
       * Move and end events are consumed without effect; all the work happens when a touch begins.
       */
      public boolean kdTouchesMoved(MotionEvent event)
      {
          return true;
      }
      
      public boolean kdTouchesEnded(MotionEvent event) 
      {
          return true;
      }
      
      /**
       * Runs the parent cleanup first, then passes each header image field to KDImage.release.
       */
      public void cleanup()
      {
        super.cleanup();
        
        KDImage.release(mail_icon1);
        KDImage.release(mail_icon2);
        KDImage.release(mail_icon3); 
        KDImage.release(mail_icon4);
        GlobalMacro.releaseMemory("");
      }
}

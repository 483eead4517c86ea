/*
 * Loads and saves configuration as java.util.Properties held in an XML file. getPath chooses
 * config.xml under the class root and falls back to ptconfig.xml when that file is absent. Reading
 * flattens every second-level element into a name/value pair, while writing puts all pairs under
 * one conf/database section. updFromXML ties the two together: it reads the current file, merges
 * the given pairs, writes the result back and reloads Config.p from disk.
 */
package com.WellaTra.upgrade.xml;

import com.WellaTra.upgrade.Config;
import com.WellaTra.upgrade.Debug;
import com.WellaTra.upgrade.DelPublic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/*
配置信息用XML方式读写
参数这里用Properties打包进行交互
*/
public class DelOppConf {
	private static String getPath(){
		String xml=DelPublic.getClassRoot()+"/config.xml";  //项目发布配置文件
		if (!(new File(xml).exists())){
			//不存在则发布测试配置文件  
			xml=DelPublic.getClassRoot()+"/ptconfig.xml";  //测试版本
		}
		return xml;
	}
	//读取配置
	public static final Properties readFromXML(String path){
		
		// Each element two levels below the root becomes a property named after its tag, with its
		// text as the value. A name repeated across sections keeps the value seen last.
		Properties prop = new Properties();
		SAXBuilder sb = new SAXBuilder();
		try {
			// 禁止解析外部实体
			sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// 从文件中读取并进行解析，生成Document对象 
			Document doc = sb.build(new FileInputStream(path));
			// 取得整個XML檔案的根標籤  
			Element root = doc.getRootElement();
			// 再取得根標籤之下的所有子標籤
			List sections = root.getChildren();
			List items = null;
			String sMapName=null;
			String sMapValue=null;
			for (Iterator iter1 = sections.iterator(); iter1.hasNext();) {

                 Element section = (Element) iter1.next();

                 items = section.getChildren();
                 for (Iterator iter2 = items.iterator(); iter2.hasNext();) {
                   Element item = (Element) iter2.next();

                   sMapName=item.getName();
                   sMapValue=item.getText();
                   prop.setProperty(sMapName,sMapValue);
                 }
            }
            return prop;
		} catch (Exception e) {
			// Any failure, including a missing file, is only printed. The properties collected so
			// far, possibly none, are then returned.
			e.printStackTrace();
		}

		return prop;
	}
	//读配置-当前无参
	public static final Properties readFromXML(){
		return readFromXML(getPath());
	}
	//写配置
	public static void writeToXML(Properties para,String path)throws Exception{
		// The file is rebuilt from scratch as conf/database/name elements, so sections read from a
		// multi-section file are merged into one.
		Document document=new Document(new Element("conf"));
		Element element0=new Element("database");
		document.getRootElement().addContent(element0);
		
		Element element=null;
		String s="";
		Enumeration e=para.propertyNames();
		while(e.hasMoreElements()){
			s=(String)e.nextElement();
			// Each property name becomes an element name, so it must be a legal XML name or JDOM
			// rejects it.
			element=new Element(s).setText(DelXmlPublic.conver2Valid(para.getProperty(s)));
			element0.addContent(element);
		}
		
        // 初始化 
        XMLOutputter outp = new XMLOutputter(Format.getPrettyFormat());
         // 初始化输出流  
        FileOutputStream file = new FileOutputStream(path);
        try {
            outp.output(document, file);
        } finally {
            file.close();
        }
        
	}
	
	//写配置  无参写到默认的文件中
	public static void writeToXML(Properties para)throws Exception{
		writeToXML(para,getPath());
	}
	//写配置  写入参数para的项,不存在的写进去,存在的替换掉；读不到原配置或写入出错时返回false
	public static final boolean updFromXML(Properties para){
		Properties prop=readFromXML();
		// An empty or null update reports success without touching the file.
		if(para==null || para.size()<1) return true;
		if(prop.size()<1) return false; //读不到原配置时不写，以免原配置丢失
		Enumeration e=para.propertyNames();
		String name="";
		while(e.hasMoreElements()){
			name=(String)e.nextElement();
			prop.setProperty(name, para.getProperty(name));
		}
		try{
			writeToXML(prop);
			// Re-reading from disk makes the runtime properties match exactly what was written.
			Config.p=readFromXML();//重设运行时的配置属性		
		}catch(Exception e1){e1.printStackTrace();return false;}
		return true;
	}
	//打印到控制台
	public static void printConf(){
		Properties prop=readFromXML();
		if(prop==null || prop.size()<1) return;
		Enumeration e=prop.propertyNames();
		Object o;
		String s="";
		while(e.hasMoreElements()){
			o=e.nextElement();		
			// Produces one "name : value" line per property and passes the whole text to
			// Debug.prtOut at once.
			s=s+o.toString()+" : "+prop.getProperty((String)o)+"\n";
		}
		Debug.prtOut(s);
	}
	public static void printConf(Properties prop){
		if(prop==null || prop.size()<1) return;
		Enumeration e=prop.propertyNames();
		Object o;
		String s="";
		while(e.hasMoreElements()){
			o=e.nextElement();		
			s=s+o.toString()+" : "+prop.getProperty((String)o)+"\n";
		}
		Debug.prtOut(s);
	}
}

package unnamed;

import java.io.DataOutput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileUtil
{
	public static final boolean writeNonEmptyUTF(String str, DataOutput output) throws IOException
	{
		if(str!=null && str.length()>0){
			output.writeUTF(str);
			return true;
		}
		
		return false;
	}
	
	// Percent-encodes everything except unreserved characters, using UTF-8 for non-ASCII
	public static final void urlEncode(String text, StringBuffer result)
	{
		for(int i = 0;i<text.length();i++){
			char c;
			if ((c=text.charAt(i))>='A'&&c<='Z'||
					c>='a'&&c<='z'||c>='0'&&c<='9'||
					c=='-'||c=='_'||c=='.'||c=='~')
			{
				result.append(c);
			}else if (c>='\u0001'&&c<='\u007f') {
				appendPercentByte((byte)c,result);
			}else if (c<='\u07ff') {
				appendPercentByte((byte)(0xc0|0x1f&c>>6),result);
				appendPercentByte((byte)(0x80|0x3f&c),result);
			}else {
		        appendPercentByte((byte) (0xe0 | 0x0f & (c >> 12)), result);
		        appendPercentByte((byte) (0x80 | 0x3f & (c >> 6)), result); 
		        appendPercentByte((byte) (0x80 | 0x3f & c), result); 
			}
		}
	}
	
	private static void appendPercentByte(byte c, StringBuffer result) {
        String hexChars = "0123456789ABCDEF";
        result.append("%");
        result.append(hexChars.charAt((c & 0xf0) >> 4));
        result.append(hexChars.charAt(c & 0x0f));
    }
	
	public static final String[] listFiles(String filter)
	{
		Enumeration rootEnum = null;
		try{
			rootEnum = FileSystemRegistry.listRoots();
		}catch (SecurityException e) {
			return null;
		}
		
		StringBuffer buf = new StringBuffer();
		RingBuffer list = new RingBuffer();
		if(rootEnum!=null){
			while(rootEnum.hasMoreElements()){
				buf.setLength(0);
				buf.append("file:///");
				buf.append((String)rootEnum.nextElement());
				buf.append("Other/");
				collectFiles(buf.toString(), new StringBuffer().append("*").append(filter).toString(), list);
			}
		}
		
		String[] result = new String[list.count];
		list.copyTo(result);
		return result;
	}
	
	private static int collectFiles(String path, String mask, RingBuffer list)
	{
		FileConnection file = null;
		int result = 0;
		try{
			file = (FileConnection)Connector.open(path, Connector.READ);
			if(file.isDirectory()){
				Enumeration fileEnum;
				if(mask!=null){
					fileEnum = file.list(mask, false);
				}else{
					fileEnum = file.list();
				}
				
				StringBuffer buf = new StringBuffer();
				while(fileEnum.hasMoreElements()){
					buf.setLength(0);
					buf.append(path);
					buf.append((String)fileEnum.nextElement());
					list.add(buf.toString());
					result++;
				}
				return result;
			}
			
			return -1;
		}catch (SecurityException ex) {
			return -1;
		}catch (IOException ex) {
			return -1;
		}catch (Exception e) {
			return -1;
		}finally{
			if(file!=null)
				try{
					file.close();
				}catch (IOException ex) {
				
				}
		}
		
	}
	
	public static final String decodeUtf8(byte[] b, int offset, int length)
	{
		String result;
		try{
			if(length<2){
				result = new String(b, offset, length, "UTF-8");
			}else {
				if((b[offset+length-1]&0x80)==0&&(b[offset+length-2]&0x80)!=0){
					if(offset+length<b.length){
						byte prevLast = b[offset+length];
						b[offset+length] = 0;
						result = new String(b, offset, length+1, "UTF-8");
						b[offset+length] = prevLast;
					}else {
						byte[] temp = new byte[length+1];
						System.arraycopy(b, offset, temp, 0, length);
						result = new String(temp, 0, length+1, "UTF-8");
					}
					
					return result.substring(0, result.length()-1);
				}
				
				result = new String(b, offset, length, "UTF-8");
			}
			
		}catch (UnsupportedEncodingException ex) {
			throw new Error(new StringBuffer().append("No UTF-8 support: ").append(ex.getMessage()).toString());
		}
		
		return result;
	}
}

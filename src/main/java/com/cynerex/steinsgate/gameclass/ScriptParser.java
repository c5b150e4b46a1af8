/*
 * Steps through a line-based script held as a vector of strings, where only lines whose trimmed
 * text starts with "#" count as commands. loadScript picks the lines (the engine's macrosys
 * tables, content passed in by the caller, or a ".src" resource) and sets a position; gotoLabel
 * moves that position by label name or by a relative "@" label. Both then call nextLine to land on
 * a command. For scripts whose names start with "SG", a byte per line records whether it was read,
 * loaded from and saved to a ".chk" file under USER_PATH/Save. push and pop keep two stacks in
 * step for returning from called scripts, and setParserState and loadParserState copy the position
 * to and from the engine database.
 */
package com.cynerex.steinsgate.gameclass;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;

import org.kd.base.KDDirector;
import org.kd.config.kdMacros;

public class ScriptParser {
    /**
     * One byte per line of the SG script named by m_SGName, set to 1 when nextLine leaves that
     * line; m_nCheckFlagBufLen is the array length and the byte count written to the .chk file.
     */
    public byte[] m_pSGCheckFlag;
    public int    m_nCheckFlagBufLen;
    /**
     * Can differ from m_strCurrentScriptName while a non-SG script runs, so the flags of the last
     * SG script stay loaded.
     */
    public String m_SGName;
    
	public Vector<String>  m_arrCommands;
	public String          m_strCurrentCommand;
	/**
	 * loadScript and gotoLabel set this to the target minus one, so that nextLine's increment
	 * lands on the target.
	 */
	public int             m_nCurrentLine;

	public String          m_strCurrentScriptName;
	
	/**
	 * Each push adds one entry to both stacks and each pop removes one from both, so the two stay
	 * paired.
	 */
	public Stack<Object>   scriptRunStack;
	public Stack<Object>   scriptContentStack;
	
	public GameEngine		m_pEngine;
	
	public ScriptParser(GameEngine pEngine)
	{
		m_pEngine = pEngine;
		m_arrCommands = new Vector<String>();
		scriptRunStack = new Stack<Object>();
		scriptContentStack = new Stack<Object>();
		m_pSGCheckFlag = null;
		m_nCheckFlagBufLen = 0;
	}
	
	boolean fileChk(String fname)
	{
		// Logs and returns false when the resource check fails, which makes loadScript stop before
		// it touches any state.
		boolean bCheck = GlobalMacro.checkResourceText(KDDirector.theApp, fname);
		if(!bCheck){
			kdMacros.KDLOG("SteinsGate",
							"Failed load script...:" + fname + ".src");
			return false;
		}
		return true;
	}
	public void nextLine()
	{
		if (m_pSGCheckFlag != null && m_strCurrentScriptName.startsWith("SG") && m_nCurrentLine >= 0)
	    {
	        m_pSGCheckFlag[m_nCurrentLine] = 1;
	    }
	    m_nCurrentLine ++;
	    if (m_nCurrentLine < m_arrCommands.size())
	    {
	        m_strCurrentCommand = m_arrCommands.get(m_nCurrentLine).trim();
	        
	        while (!m_strCurrentCommand.startsWith("#")) {
	            m_nCurrentLine ++;
	            if (m_nCurrentLine >= m_arrCommands.size()) {
	            	m_strCurrentCommand = null;
	                break;
	            }
	            
	            m_strCurrentCommand = m_arrCommands.get(m_nCurrentLine).trim();
	        }
	    }
	    else
	    {
	        m_strCurrentCommand = null;
	    }
	}
		
	public void saveReadCheckData()
	{
		if (m_pSGCheckFlag != null)
	    {
	        // Write failures are only logged, so a failed save loses the flags silently.
	        String cName = String.format(kdMacros.USER_PATH + "Save/" + "%s.chk", m_SGName);
	        try {
	            FileOutputStream fos = new FileOutputStream(cName);
	            fos.write(m_pSGCheckFlag, 0, m_nCheckFlagBufLen);
	            fos.close();
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	            kdMacros.KDLOGERROR("SteinsGate", "File:" + cName + " not found !!!");
	        } catch (IOException e) {
	            e.printStackTrace();
	            kdMacros.KDLOGERROR("SteinsGate", "File:" + cName + " write failed !!!");
	        }
	    }
	}
	
	// Lines outside "SG" scripts always count as read.
	public boolean isHadReaded()
	{
		Log.i("isHadReaded", String.format("size=%d m_nCurrentline=%d",
				m_pSGCheckFlag != null ? m_pSGCheckFlag.length : 0, m_nCurrentLine));
	    if (m_strCurrentScriptName.startsWith("SG"))
	    {
	        if (m_pSGCheckFlag != null)
	        {
	            if (m_pSGCheckFlag[m_nCurrentLine] == 1) {
	                return true;
	            }
	        }
	        return false;
	    }
	    return true;
	}
	
	public boolean loadScript(String flname, int line, Vector<String> _content)
	{
	    // A null name clears the position and commands and returns false.
	    if (flname == null)
	    {
	        m_arrCommands = null;
	        m_strCurrentScriptName = null;
	        m_strCurrentCommand = null;
	        m_nCurrentLine = 0;
	        return false;
	    }
	    else
	    {
	        // The lines are reloaded only when the name differs from the current script; otherwise
	        // only the position changes.
	        if (!GlobalMacro.CompareString(m_strCurrentScriptName, flname))
	        {
	            if (flname.equals("macrosys"))
	            {
	            	m_arrCommands = m_pEngine.macrosysScript;
	            }
	            else if (flname.equals("macrosys2"))
	            {
	                m_arrCommands = m_pEngine.macrosys2Script;
	            }
	            else
	            {
	            	if (_content == null) {
	            		// A script that is not "macrosys" or "macrosys2" and has no supplied
	            		// content must exist as a resource, or false is returned with nothing
	            		// changed.
	            		if (!fileChk(flname)){
	            			return false;
	            		}
		            	m_arrCommands = GlobalMacro.
		            			getResourceText(KDDirector.theApp, 
		            					flname + ".src","UTF-8");
	            		
	            	}else{
	            		m_arrCommands = _content;
	            	}
	            	
	                // Switching to a different SG script saves the old flags first, then loads the
	                // new script's flags.
	                if (!GlobalMacro.CompareString(m_SGName, flname) && flname.startsWith("SG"))
	                {
	                    saveReadCheckData();
	                    if (m_pSGCheckFlag != null) {
	                        m_pSGCheckFlag = null;
	                        m_nCheckFlagBufLen = 0;
	                        m_SGName = null;
	                    }
	                    
	                    File fp = null;
	                    String cName = String.format(kdMacros.USER_PATH + "Save/" + "%s.chk", flname);
	                    
	                    fp =new File(cName);
	                    // A missing or empty .chk file gives an all-zero buffer sized to the
	                    // script.
	                    if (!fp.exists() || fp.length() == 0) {
	                        m_nCheckFlagBufLen = m_arrCommands.size();
	                        m_pSGCheckFlag = new byte[m_nCheckFlagBufLen];
	                        GlobalMacro.memset(m_pSGCheckFlag, 0, m_nCheckFlagBufLen);
	                    }else {
	                        m_nCheckFlagBufLen = (int) fp.length();
	                        // Takes the larger of file length and line count, so every line has a
	                        // flag: with a 120-byte file and 150 lines, the buffer is 150 bytes
	                        // and the last 30 stay zero.
	                        if (m_nCheckFlagBufLen < m_arrCommands.size()) {
	                            m_nCheckFlagBufLen = m_arrCommands.size();
	                        }
	                        m_pSGCheckFlag = new byte[m_nCheckFlagBufLen];
	                        
	                        try {
	                            FileInputStream fis = new FileInputStream(cName);
	                            fis.read(m_pSGCheckFlag, 0, m_nCheckFlagBufLen);
	                            fis.close();
	                        } catch (FileNotFoundException e) {
	                            e.printStackTrace();
	                            kdMacros.KDLOGERROR("SteinsGate", "File:" + cName + " not found !!!");
	                        } catch (IOException e) {
	                            e.printStackTrace();
	                            kdMacros.KDLOGERROR("SteinsGate", "File:" + cName + " read failed !!!");
	                        }
	                    }
	                    m_SGName = flname;
	                    
	                    // Entering an SG script from "MAIN00" also calls saveGamePhase(0x31,
	                    // true).
	                    if (m_strCurrentScriptName != null) {
	                        if (m_strCurrentScriptName.equals("MAIN00"))
	                        {
	                            m_pEngine.saveGamePhase( 0x31, true);
	                        }
	                    }
	                }
	            }
	        }
	        m_nCurrentLine = line - 1;
	        // The name is set before nextLine so that its SG check uses the new script.
	        m_strCurrentScriptName = flname;
	        nextLine();
	    }
	    
	    return true;
	}
	
	public boolean loadScript(String flname, String label, Vector<String> _content)
	{			
		boolean loaded = true;
		// "THIS" keeps the current script and only searches it for the label.
		if (!flname.equals("THIS")){
			loaded = loadScript(flname, 0,_content);
		}
		
		// If the script cannot be loaded or the label is not found, the position saved by push is
		// restored and false is returned. The "SciptName" key must match what pop writes.
		if (!loaded || !gotoLabel(label)) {
			HashMap<String, Object> prevPos = pop();
			String scriptName = (String) prevPos.get("SciptName");
			Object lineNumber = prevPos.get("lineNumber");
			Vector<String> content = (Vector<String> )prevPos.get("ScriptContent");
			loadScript(scriptName, 
					GlobalMacro.ObjectToInt(lineNumber), content);
		}
		else
		{
	    return true;	
		}
		return false;
	}
	
	public boolean gotoLabel(String label)
	{
	    int lineNum = 0;
	    String command = null;

	    if (label.startsWith("@")) 
	    {
	        // Relative labels count "#label @@" lines. The index of 'f' gives the step count, so
	        // "@@f" searches forward over 2 markers, starting at the current line itself.
	        int fIndex = label.indexOf("f");
	        if (fIndex != -1)
	        { 
	            int nstep = fIndex;
	            lineNum = m_nCurrentLine;    
	            
	            for (int i = 0; i < nstep; ++i)
	            {
	                int arrsize = m_arrCommands.size();
	                while ( lineNum < arrsize )
	                {
	                    command = m_arrCommands.get(lineNum);
	                    if (command.startsWith("#label @@")) break;
	                    lineNum ++;
	                    command = null;    
	                }

	                if (command == null) 
	                {
	                	kdMacros.KDLOGERROR("SteinsGate",
	                				 "Error:'" + label + "'-Unknown label.\n");
	                	return false;
	                }
	                                        
	                ++ lineNum;
	            }

	            if (command == null)
	            {
	            	kdMacros.KDLOGERROR("SteinsGate",
    				 				"Error:'" + label + "'-Unknown label.\n");
	            	return false;	
	            }
	            else
	            {
	                -- lineNum;
	            }
	        }
	        else             
	        { 
	            // With neither 'f' nor 'b' the index is -1, so the loop is skipped, the command
	            // stays null and false is returned.
	            int nstep = label.indexOf("b");
	            lineNum = m_nCurrentLine;
	            
	            for (int i = 0; i < nstep; ++i)
	            {
	                // The backward search starts one line above the current line, so a marker on
	                // the current line is not counted.
	                --lineNum;    
	                while ( lineNum >= 0 )
	                {
	                    command = m_arrCommands.get(lineNum);
	                    if (command.startsWith("#label @@")) break;
	                    -- lineNum;
	                    command = null;                        
	                }

	                if (command == null) 
	                {	
	                	kdMacros.KDLOGERROR("SteinsGate",
    							 "Error:'" + label + "'-Unknown label.\n");
	                	return false;
	                }
	                                         
	                --lineNum;
	            }

	            if ( command == null )
	            {
	            	kdMacros.KDLOGERROR("SteinsGate",
    				 "Error:'" + label + "'-Unknown label.\n");
	            	return false;	  
	            }
	            else
	            {
	                ++lineNum;
	            }
	        }
	    }
	    else if ( m_strCurrentScriptName.equals("macrosys") || 
	    		  m_strCurrentScriptName.equals("macrosys2")) 
	    {
	        // The macrosys scripts use the engine's precomputed table, keyed as "macrosys:LABEL"
	        // with the label upper-cased.
	        lineNum = GlobalMacro.ObjectToInt(m_pEngine.macrosysLabelTable.get(
	        		String.format("%s:%s", m_strCurrentScriptName, label.toUpperCase()))
	        		);
	    }
	    else
	    {
	        while ( lineNum < m_arrCommands.size() )
	        {
	            command = m_arrCommands.get(lineNum).trim();
	            if (command.startsWith("#label ")) 
	            {
	                // Removes the 7 characters of "#label " and compares the rest to the label
	                // without regard to case.
	                String labelName = command.substring(7).toUpperCase();
	                if (labelName.equals(label.toUpperCase())) break;
	            }
	            lineNum ++;
	            command = null;
	        }

	        if (command == null)  
	        {   
	        	kdMacros.KDLOGERROR("SteinsGate",
				 "Error:'" + label + "'-Unknown label.\n");
	        	return false;
	        }
	    }
	    
	   
	   // The target is a "#label" line, which starts with "#", so nextLine stops on it.
	   m_nCurrentLine = lineNum - 1; 
	   nextLine();
	    
	   return true;
	}
	
	public Vector<String> parseCommand(String command)
	{
		Vector<String> result;
		String[] tokens;
		String token;
		int tokenLength;
		
		String[] params;
		String paramsString;
		if (command == null) {
			result = null;
		}else{
			result = new Vector<String>();
			
			// Only the first whitespace token decides: it must start with "#" or the result is
			// null. The rest is split on commas without trimming, so "#bg 1,2, 3" gives
			// ["#bg","1","2"," 3"].
			tokens = command.split("\\s+");
			if (tokens.length > 0 ) {
				token = tokens[0];
				tokenLength = token.length();
				// A string that starts with whitespace gives an empty first token and so an empty
				// vector rather than null.
				if (tokenLength > 0) {
					if (token.charAt(0) == '#') {
						result.add(token);
						paramsString = command.substring(token.length()).trim();
						if (paramsString.length() > 0) {
							params = paramsString.split(",");
							if (params.length > 0) {
								for (int i = 0; i < params.length; i++) {
									result.add(params[i]);
								}
							}
						}
					}else{
						result = null;
					}
				}
			}
		}
		return result;
	}
	
    public void push()
    {
        String stackData = String.format("%s:%d", m_strCurrentScriptName,m_nCurrentLine);
        scriptContentStack.push(m_arrCommands);
        scriptRunStack.push(stackData);
    }
    
    /**
     * Returns null when the run stack is empty. Otherwise it splits the "name:line" string and
     * returns the name, the line as an Integer, and the paired content.
     */
    public HashMap<String, Object> pop()
    {	
    	HashMap<String, Object> stackData=null;
    	if (scriptRunStack != null && !scriptRunStack.isEmpty()) {
    		String data = scriptRunStack.pop().toString();
    		Vector<String> scriptContent = null;
    		try {
    			// If the content stack is empty or holds no vector, the content is null, and
    			// loadScript then reloads the script from its resource.
    			scriptContent =  (Vector<String>) scriptContentStack.pop();
			} catch (Exception e) {
			}
    		if (data != null) {
				String[] tokens = data.split(":");
				String scriptName = tokens[0];
				Integer lineNum = Integer.parseInt(tokens[1]);
				stackData = new HashMap<String, Object>();
				stackData.put("SciptName", scriptName);
				stackData.put("lineNumber", lineNum);
				stackData.put("ScriptContent", scriptContent);
			}
    	}
    	return stackData;
    }
	public void setParserState()
	{
		m_pEngine.m_database.currentScriptLine = m_nCurrentLine;
		m_pEngine.m_database.currentScriptName = m_strCurrentScriptName;
		// This hands over the same stack object, so later pushes and pops are seen through the
		// database too.
		m_pEngine.m_database.scriptRunStack = scriptRunStack;
	}
	
	public void loadParserState()
	{
		int lineNum = m_pEngine.m_database.currentScriptLine;
		String scriptName = m_pEngine.m_database.currentScriptName;
		// The content stack starts empty, so the entries restored here pop with null content and
		// are reloaded from resources.
		scriptContentStack = new Stack<Object>();
		loadScript(scriptName, lineNum, null);
		scriptRunStack = m_pEngine.m_database.scriptRunStack;
	}
	
}

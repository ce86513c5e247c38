/*
 * Reads leading command-line options, then hands every remaining argument to Main().merge as the
 * list of framework or jar paths, along with the output directory, the fixed DBMS name "JDBC", the
 * overwrite flag and the validation flag. All options must come before the first path, because
 * parsing stops at the first argument that does not start with '-'. Any exception while parsing
 * prints usage and a stack trace and exits with status 1. The process exits with 0 only when merge
 * returns normally.
 */
import com.brimemex.openejbtool.Main;

import java.io.File;

public class Application
{
    static void usage()
    {
        System.out.println("Usage: OpenEJBTool [-h] [-o outputPath] [-f] [-v true/false] (framework | jar-file)+");
        System.out.println("\t -h displays this help message.");
        System.out.println("\t -o specifies the directory to which the configuration files will be written.");
        System.out.println("\t -f OpenEJBTool will backup and overwrite existing configuration files with this option.");
        System.out.println("\t -v turns validation of the source XML files on/off. Please note that OpenEJBTool might fail if validation is turned off.");
        System.out.println("\t followed by a combination of framework paths (e.g. \"/Library/Frameworks/ExampleBean.framework\") or jar file paths");
        System.out.println("");
    }
        
        
    public static void main(String[] argv) throws Exception
    {
        int i=0;
        boolean overwrite=false;
        String outputpath=".";
        String dbms="JDBC"; // no need to provide the DBMS
        boolean validation = true;

        try
        {
            if (argv.length == 0)
            {
                usage();
                System.exit(1);
            }

           // An empty argument makes charAt(0) throw, and the catch below turns that into usage
           // plus exit 1. Example: {"-f","-o","out","a.jar"} leaves i at 3, so only "a.jar" is
           // passed on.
           while (i < argv.length && argv[i].charAt(0)=='-')
            {
                String option=argv[i];
                if (option.equals("-f"))
                {
                    overwrite = true;
                    i += 1;
                }
                else if (option.equals("-o"))
                {
                    // -o and -v each consume the next argument; if the option is the last one,
                    // argv[i] throws ArrayIndexOutOfBoundsException, which the catch below
                    // handles.
                    i += 1;
                    outputpath = argv[i];
                    File path = new File(outputpath);
                    // The output path must already exist; it is never created here, so a missing
                    // one ends the run with status 1.
                    if (!path.exists())
                    {
                        System.out.println("Output directory '" + outputpath + "' does not exist. Please create it first.");
                        System.exit(1);
                    }
                    i += 1;                    
                }
                else if (option.equals("-h"))
                {
                    usage();
                    System.exit(0);
                }
                else if (option.equals("-v"))
                {
                    i += 1;
                    String v = argv[i];
                    // Only "true" and "false" are accepted; "true" keeps the default, and any
                    // other value exits with status 1.
                    if (v.equals("false"))
                    {
                        validation = false; 
                        System.out.println("Warning: XML validation is turned off. This tool might fail to give proper output since it can't be sure that the source XMLs are validated.");
                    }
                    else if(!v.equals("true"))
                    {
                        System.out.println("The flag '-v' can only be followed by 'true' or 'false'");
                        usage();
                        System.exit(1);
                    }
                        
                    i+= 1;            
                }
                else
                {
                    // unknown option
                    usage();
                    System.exit(1);
                }
               
            }
        }
        catch(Exception e)
        {
            usage();
            e.printStackTrace();
            System.exit(1);        
        }        

        // If every argument was an option, this array is empty and merge is still called with it.
        String[] frameworks = new String[argv.length - i];
        System.arraycopy(argv,i,frameworks,0,frameworks.length);
        
        int ret = 0;
        try 
        {
            new Main().merge(outputpath,dbms,frameworks,overwrite,validation);
        } 
        catch (Exception e) 
        {
            System.out.println("There is an exception. Please check the usage of this tool and/or analyze the exception stack.");
            usage();
            e.printStackTrace();
            ret = 1;
        }        
        System.exit(ret);
    }
}

/*
 * Command-line entry that sets the first argument as template folder and compiles the templates
 * there; without arguments it does nothing.
 */
package reports;

public class CompileJasper extends Jasper
{


    public static void main(String[] args)
    {

        if(args == null || args.length == 0)
        {
            return;
        }
        CompileJasper jasper = new CompileJasper();
        jasper.setTemplateFolder(args[0]);
        jasper.compileAllTemplates(args[0]);

    }

}

package ladybug.util;

/** The console of the command line and of scripts: text goes to standard
    output, status lines to standard error, widths are counted in characters. */
public class SimpleConsole implements Console
{
    public SimpleConsole()
    {
    }

    public void setText(String text)
    {
        System.out.print(text);
    }

    public synchronized void appendText(String text)
    {
        System.out.print(text);
        System.out.flush();
    }

    public void appendTextLine(String text)
    {
        appendText(text + '\n');
    }

    public int stringLength(String text)
    {
        return text.length();
    }

    public String fillerString(String base, int len)
    {
        // The algorithm of MainWindow.fillerString, in characters.
        String s = base;
        while (s.length() < len + base.length())
        {
            if (s.length() < len/2)
                s += s;
            else
                s += base;
        }
        return s;
    }

    public void setStatus(String text)
    {
        System.err.println(text);
    }
} // class SimpleConsole

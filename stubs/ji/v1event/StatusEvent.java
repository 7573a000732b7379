// Stand-in for the viewer host: a progress event; the decoder sends its percentage as the text
// (this stand-in takes no meaning from the type).
package ji.v1event;

import java.util.EventObject;

public class StatusEvent extends EventObject
{
  private String text;

  public StatusEvent(Object source, int type, String text)
  {
    super(source);
    this.text = text;
  }

  public String getText()
  {
    return text;
  }

  public void setText(String text)
  {
    this.text = text;
  }
}

// Stand-in for the viewer host: what receives a decoder's progress events.
package ji.v1event;

public interface StatusListener
{
  void statusChanged(StatusEvent event);
}

package x1.Studio.Core;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * FIFO of video packets that one thread fills while another drains it.
 */
public class QueueOfVideoByte extends ConcurrentLinkedQueue<byte[]> {
}

/*
 * Synchronizes a score list with a remote service on a background thread. run() sends a
 * synchronize request with the session key and adds each returned entry whose id findSlot does not
 * locate. It then sends a getpos request with the scores of slots that have a score but no id, and
 * stores each positive position as that slot's id. Whatever the responses, it ends by calling
 * finishSync, setting state 2 and saving.
 */
import java.util.Vector;

final class SyncThread extends Thread
{

    private final ListComponent session;

    SyncThread(ListComponent session)
    {

        this.session = session;
    }

    public final void run()
    {

        ListComponent session = this.session;

        String response;
        // A null response, or one not starting with responsePrefix, skips straight to the
        // finishing calls at the end.
        if ((response = ListComponent.request(session.baseUrl + ListComponent.encodeFragment(ListComponent.encodeChars(("synchronize,,," + session.getSessionKey()).toCharArray())), true)) != null && response.startsWith(session.responsePrefix))
        {

            Vector entries;
            if ((entries = ListComponent.split(response.substring(session.responsePrefix.length()), '|')).size() != 0)
            {

                int maxSlots = session.maxSlots();

                // Drops entries from the end until at most 9 minus maxSlots remain; for example,
                // maxSlots 6 keeps the first 3.
                while (entries.size() > 9 - maxSlots)
                {
                    entries.removeElementAt(entries.size() - 1);
                }
                for (int entryIndex = 0; entryIndex < entries.size(); entryIndex++)
                {

                    Vector fields;

                    int id = Integer.parseInt((String) (fields = ListComponent.split((String) entries.elementAt(entryIndex), ',')).elementAt(0));

                    String name = (String) fields.elementAt(1);
                    int score = Integer.parseInt((String) fields.elementAt(2));
                    // Ids that findSlot already locates are not inserted again.
                    if (session.findSlot(id) == -1)
                    {
                        session.insertEntry(id, name, "", score, false, true);
                    }
                }

                String baseUrl = session.baseUrl;

                String query = "getpos";

                Vector queriedSlots = new Vector();

                // Slots are scanned from 8 down to 0, so the scores in the query and queriedSlots
                // share that order, and the n-th returned position maps back to the n-th queried
                // slot.
                for (int slot = 8; slot >= 0; slot--)
                {
                    if (session.slotIds[session.currentGroup][slot] == -1 && session.slotScores[session.currentGroup][slot] != -1)
                    {

                        query = query + "," + session.slotScores[session.currentGroup][slot];

                        queriedSlots.addElement(new Integer(slot));
                    }
                }
                String positionResponse;
                if ((positionResponse = ListComponent.request(baseUrl + ListComponent.encodeFragment(ListComponent.encodeChars(query.toCharArray())), true)) != null && positionResponse.startsWith(session.responsePrefix))
                {
                    int position = 0;
                    response = positionResponse.substring(session.responsePrefix.length());

                    Vector positions = ListComponent.split(response, ',');
                    for (int positionIndex = 0; positionIndex < positions.size(); positionIndex++)
                    {

                        // Positions beyond the queried slots are not parsed, and a non-positive
                        // position leaves that slot's id unchanged.
                        if (positionIndex < queriedSlots.size() && (position = Integer.parseInt((String) positions.elementAt(positionIndex))) > 0)
                        {

                            session.slotIds[session.currentGroup][((Integer) queriedSlots.elementAt(positionIndex)).intValue()] = position;
                        }
                    }
                }
            }
        }

        this.session.finishSync();

        this.session.setState(2);

        this.session.saveAll();
    }
}

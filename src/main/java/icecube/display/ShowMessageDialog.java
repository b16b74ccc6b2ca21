package icecube.display;

import java.awt.EventQueue;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Displays a message or string as a Swing dialog.  The creator is
 * guaranteed to run in the AWT event dispatcher thread, so one is free
 * to create the dialog from any thread and the guarantee of the
 * Swing threading model is maintained.
 * <p>
 */
public class ShowMessageDialog {

    /** Used to store the JFrame that owns the dialog */
    private JFrame frame;

    /** Used to store the object that will be displayed */
    private Object message;

    /** Used to store the title for the dialog */
    private String dialogTitle;

    /** Used to store the message type for the dialog */
    private int messageType;

    /** The following constant values are the same as in JOptionPane. */

    /**
     * Used for error messages.
     */
    static public final int ERROR_MESSAGE = 0;

    /**
     * Used for information messages.
     */
    static public final int INFORMATION_MESSAGE = 1;

    /**
     * Used for warning messages.
     */
    static public final int WARNING_MESSAGE = 2;

    /**
     * Used for questions.
     */
    static public final int QUESTION_MESSAGE = 3;

    /**
     * No icon is used.
     */
    static public final int PLAIN_MESSAGE = -1;

    /**
     * Create a Swing dialog using JOptionPane showMessageDialog method
     *
     * @param message objected to be displayed
     */
    public ShowMessageDialog(Object message) {
        // A null owner lets JOptionPane fall back to its default frame.
        this(null, message, "Message", PLAIN_MESSAGE);
    }

    /**
     * Create a plain message type Swing dialog using JOptionPane showMessageDialog method
     *
     * @param owningFrame parent frame for this dialog
     * @param message objected to be displayed
     */
    public ShowMessageDialog(JFrame owningFrame, Object message) {
        this(owningFrame, message, "Message", PLAIN_MESSAGE);
    }

    /**
     * Create a Swing dialog using JOptionPane showMessageDialog method
     *
     * @param owningFrame parent frame for this dialog
     * @param message objected to be displayed
     * @param dialogTitle title for this dialog
     * @param messageType specifies the message type of showMessageDialog
     *  must be one of:
     *        ERROR_MESSAGE
     *        INFORMATION_MESSAGE
     *        WARNING_MESSAGE
     *        QUESTION_MESSAGE
     *        PLAIN_MESSAGE
     */
    public ShowMessageDialog(JFrame owningFrame, Object message, String dialogTitle, int messageType) {

        // save off the values
        this.frame = owningFrame;
        // These fields must be set before displayer runs, since it reads them. displayer itself is
        // a field initializer, so it already exists when this constructor body runs.
        this.message = message;
        this.dialogTitle = dialogTitle;
        this.messageType = messageType;

        // create the dialog within the dispatcher thread for the
        // Swing threading model.

        try {
            // EventQueue.invokeAndWait throws an Error when called on the dispatch thread, so on
            // that thread the dialog is shown directly.
            if (EventQueue.isDispatchThread()) {
                displayer.run();
            } else {
                // Blocks until the modal dialog is dismissed, so the constructor returns only
                // after the user closes it.
                EventQueue.invokeAndWait(displayer);
            }

        } catch(Exception e) {
            // InterruptedException and InvocationTargetException are rethrown as an unchecked
            // Error, so callers need no checked handling.
            throw new Error("JOptionPane.showMessageDialog failed.\nOriginal message was:\n" +
                            message +
                            "\nException was\n" +
                            e.getClass() + "\n" +
                            e.getMessage());
        }
    }

    /** Shows the dialog with the stored values; run on the event dispatch thread. */
    private Runnable displayer = new Runnable() {
        public void run() {
            JOptionPane.showMessageDialog(frame, message, dialogTitle, messageType);
        }
    };
}

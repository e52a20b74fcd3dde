/*
 * Shows the modal start dialog that main opens before the game, with three tabs that each display
 * an HTML page from the portal above one button. START copies the text field into the shared Code
 * and disposes the dialog, which releases main's blocked setVisible call so it can read the code.
 * EXIT ends the JVM at once, and the upload and administration buttons open portal pages in the
 * desktop browser, then switch back to the home tab. The dialog itself is the listener for all
 * four buttons and tells them apart by the event source.
 */
package mygame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class VirtualFairApp extends JDialog implements ActionListener {
    private JButton jbStart, jbExit, jbUpload, jbAdmin;
    private JTextField jtStart;
    private final JTabbedPane jtp;
    /**
     * The holder shared with main; START writes the typed code here before the dialog closes.
     */
    private final Code c;
    
    public VirtualFairApp(Code c){
        this.c = c;
        setTitle("Virtual Fair");
        setSize(640,480);
        // Centres the dialog on screen; it comes after setSize so the final size is used.
        setLocationRelativeTo(null);
        setResizable(false);
        // Closing the window disposes the dialog without writing a code, so main reads whatever
        // Code already held, null for a new Code.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        jtp = new JTabbedPane();
        jtp.setForeground(Color.BLACK);
        jtp.addTab("HOME", new JScrollPane(getHomePanel()));
        // Tooltip indexes 0, 1 and 2 follow the order in which the tabs are added.
        jtp.setToolTipTextAt(0, "Home");
        jtp.addTab("UPLOAD", new JScrollPane(getUploadPanel()));
        jtp.setToolTipTextAt(1, "Upload Poster and Audio");
        jtp.addTab("ADMINISTRATION", new JScrollPane(getAdministrationPanel()));
        jtp.setToolTipTextAt(2, "Administration - Generate user codes and manage your account");
        add(jtp, BorderLayout.CENTER);
    }

    private JPanel getHomePanel(){
        JPanel jp = new JPanel();
        jp.setBackground(Color.WHITE);
        jp.setLayout(new BorderLayout());
        
        JEditorPane jep1 = new JEditorPane();
        try{
            // A page that cannot be fetched throws IOException, which is ignored and leaves the
            // pane empty; the upload and administration panels do the same.
            jep1.setPage(Main.PORTAL+"/vf_home.html");
        }catch(IOException e){}
        JScrollPane jsp1 = new JScrollPane(jep1);
        jsp1.setHorizontalScrollBar(null);
        jsp1.setPreferredSize(new Dimension(300, 100)); 
        jp.add(jsp1, BorderLayout.CENTER);
        
        JPanel jpUnten = new JPanel();
        jpUnten.setBackground(Color.WHITE);
        JLabel jlStart = new JLabel("USER CODE: ");        
        // Eight columns wide.
        jtStart = new JTextField(8);
        jbStart = new JButton("START");
        jbStart.addActionListener(this);
        jbStart.setForeground(new Color(51,51,204));
        jpUnten.add(jlStart);
        jpUnten.add(jtStart);
        jpUnten.add(jbStart);
        jbExit = new JButton("EXIT");
        jbExit.addActionListener(this);
        jbExit.setForeground(new Color(51,51,204));
        jpUnten.add(jbExit);
        jpUnten.setPreferredSize(new Dimension(200, 50)); 
        jp.add(jpUnten, BorderLayout.SOUTH);        
        return jp;
    }
    
    private JPanel getUploadPanel(){
        JPanel jp = new JPanel();
        jp.setBackground(Color.WHITE);
        jp.setLayout(new BorderLayout());
        
        JEditorPane jep1 = new JEditorPane();
        try{
            jep1.setPage(Main.PORTAL+"/vf_upload.html");
        }catch(IOException e){}
        JScrollPane jsp1 = new JScrollPane(jep1);
        jsp1.setHorizontalScrollBar(null);
        jsp1.setPreferredSize(new Dimension(300, 100)); 
        jp.add(jsp1, BorderLayout.CENTER);        

        jbUpload = new JButton("UPLOAD SLIDE AND AUDIO");
        jbUpload.setPreferredSize(new Dimension(200, 50));
        jbUpload.setForeground(new Color(51,51,204));
        jbUpload.addActionListener(this);
        jp.add(jbUpload, BorderLayout.SOUTH);
        return jp;
    }

    private JPanel getAdministrationPanel(){
        JPanel jp = new JPanel();
        jp.setBackground(Color.WHITE);
        jp.setLayout(new BorderLayout());
        
        JEditorPane jep1 = new JEditorPane();
        try{
            jep1.setPage(Main.PORTAL+"/vf_admin.html");
        }catch(IOException e){}
        JScrollPane jsp1 = new JScrollPane(jep1);
        jsp1.setHorizontalScrollBar(null);
        jsp1.setPreferredSize(new Dimension(300, 100)); 
        jp.add(jsp1, BorderLayout.CENTER);        

        jbAdmin = new JButton("ADMINISTRATION OF VIRTUAL FAIRS");
        jbAdmin.setPreferredSize(new Dimension(200, 50));
        jbAdmin.setForeground(new Color(51,51,204));
        jbAdmin.addActionListener(this);
        jp.add(jbAdmin, BorderLayout.SOUTH);
        return jp;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // Each button has its own branch; the sources differ, so one event takes at most one
        // branch.
        if(e.getSource().equals(jbExit)){
            // Exits from here, so main never reads the code.
            System.exit(0);
        }
        if(e.getSource().equals(jbStart)){
            c.set(jtStart.getText());
            // dispose ends the modal setVisible call in main, which then reads the code.
            dispose();
        }
        if(e.getSource().equals(jbUpload)){
            try {
                // Only where the desktop can open a browser; elsewhere the click does nothing and
                // the tab stays.
                if(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(new URI(Main.PORTAL));
                    // Returns to the home tab only when browse returns without an exception;
                    // IOException and URISyntaxException are ignored.
                    jtp.setSelectedIndex(0); 
                }
            } catch (IOException | URISyntaxException e1) {}             
        }
        if(e.getSource().equals(jbAdmin)){
            try {
                if(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    // Same as the upload branch, opening the portal's /admin page.
                    Desktop.getDesktop().browse(new URI(Main.PORTAL+"/admin"));
                    jtp.setSelectedIndex(0); 
                }
            } catch (IOException | URISyntaxException e1) {}            
        }        
    }
    
}

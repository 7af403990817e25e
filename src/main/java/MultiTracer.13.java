import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class MultiTracer extends Frame{

  int orientation=0;

  String[][] structureNames = { {"temp1_unexportable_unless_renamed                                   "},{"temp2_unexportable_unless_renamed                                 "},{"temp3_unexportable_unless_renamed                                 "}};
  Color[][] structureColors = { {Color.red                         },{Color.red                         },{Color.red                         }};
  File[][] ucfFiles=new File[3][1];
  final StructureComboBox structureComboBox = new StructureComboBox(this,structureNames,structureColors,ucfFiles);

  final DataVolumes [] ovolume=new DataVolumes[16];

  LabelledPolygon [] region=new LabelledPolygon[10];
  PermanentPolygon [] permregion=new PermanentPolygon[10];
  short regionindex=0;
  short selectedregionindex=-1;

  final Component thisthis=this;

  static class ErrorMessage{
    public ErrorMessage(String message){
      JOptionPane.showMessageDialog(null,message); 
    }
  }

  static class ChooserHeaderPanel extends JPanel{
    ChooserHeaderPanel(final JFileChooser chooser){
      setBorder(BorderFactory.createLineBorder(Color.gray));
      setLayout(new GridLayout(3,1));

      final JPanel panel1 = new JPanel();
      panel1.setLayout(new GridLayout(1,3));

        final JPanel panel11 = new JPanel();
        panel11.setLayout(new GridLayout(2,1));

        final JLabel label = new JLabel(" x-dim ");

        Font oldfont=label.getFont();
        float newfontsize=oldfont.getSize2D();
        if(newfontsize > 12)
          newfontsize=newfontsize-3;
        else if(newfontsize > 9)
          newfontsize=9;
        Font newfont=oldfont.deriveFont(newfontsize);
        label.setFont(newfont);
        
        panel11.add(label);

        final JTextField xdim = new JTextField();
        xdim.setFont(newfont);
        xdim.setEditable(false);
        xdim.setBackground(Color.white);
        panel11.add(xdim);
        panel1.add(panel11);

        final JPanel panel12 = new JPanel();
        panel12.setLayout(new GridLayout(2,1));

        final JLabel label2 = new JLabel(" y-dim ");
        label2.setFont(newfont);
        panel12.add(label2);

        final JTextField ydim = new JTextField();
        ydim.setFont(newfont);
        ydim.setEditable(false);
        ydim.setBackground(Color.white);
        panel12.add(ydim);
        panel1.add(panel12);

        final JPanel panel13 = new JPanel();
        panel13.setLayout(new GridLayout(2,1));

        final JLabel label3 = new JLabel(" z-dim ");
        label3.setFont(newfont);
        panel13.add(label3);

        final JTextField zdim = new JTextField();
        zdim.setFont(newfont);
        zdim.setEditable(false);
        zdim.setBackground(Color.white);
        panel13.add(zdim);
        panel1.add(panel13);

      add(panel1);

      final JPanel panel2 = new JPanel();
      panel2.setLayout(new GridLayout(1,3));

        final JPanel panel21 = new JPanel();
        panel21.setLayout(new GridLayout(2,1));

        final JLabel label4 = new JLabel(" x-size ");
        label4.setFont(newfont);

        panel21.add(label4);

        final JTextField xsize = new JTextField();
        xsize.setFont(newfont);
        xsize.setEditable(false);
        xsize.setBackground(Color.white);
        panel21.add(xsize);
        panel2.add(panel21);

        final JPanel panel22 = new JPanel();
        panel22.setLayout(new GridLayout(2,1));

        final JLabel label5 = new JLabel(" y-size ");
        label5.setFont(newfont);
        panel22.add(label5);

        final JTextField ysize = new JTextField();
        ysize.setFont(newfont);
        ysize.setEditable(false);
        ysize.setBackground(Color.white);
        panel22.add(ysize);
        panel2.add(panel22);

        final JPanel panel23 = new JPanel();
        panel23.setLayout(new GridLayout(2,1));

        final JLabel label6 = new JLabel(" z-size ");
        label6.setFont(newfont);
        panel23.add(label6);

        final JTextField zsize = new JTextField();
        zsize.setFont(newfont);
        zsize.setEditable(false);
        zsize.setBackground(Color.white);
        panel23.add(zsize);
        panel2.add(panel23);

      add(panel2);

      final JPanel panel3 = new JPanel();
      panel3.setLayout(new GridLayout(2,1));

        final JLabel label7 = new JLabel(" bits/pixel ");
        label7.setFont(newfont);

        panel3.add(label7);

        final JTextField bits = new JTextField();
        bits.setFont(newfont);
        bits.setEditable(false);
        bits.setBackground(Color.white);
        panel3.add(bits);

      add(panel3);

      chooser.setAccessory(this);
      
      chooser.addPropertyChangeListener(new PropertyChangeListener(){
        public void propertyChange(PropertyChangeEvent e){

          if(chooser.getSelectedFile() != null){
            try{
              boolean minc=false;
              Header2 h2;
              String fullName=chooser.getSelectedFile().getPath();
              if(fullName.endsWith(".mnc"))
                minc=true;
              if(fullName.endsWith(".minc"))
                minc=true;
              if(minc)
                h2=MincWrapper.getHeader(fullName);
              else{
                // drop the file extension (seven characters when gzipped)
                int endrmv=4;
                if(fullName.endsWith(".gz"))
                  endrmv=7;
                String noext=fullName.substring(0,fullName.length()-endrmv);
                h2=new Header2(noext);
              }
              xdim.setText(Short.toString(h2.x_dim));
              ydim.setText(Short.toString(h2.y_dim));
              zdim.setText(Short.toString(h2.z_dim));
              xsize.setText(Float.toString(h2.x_size));
              xsize.setCaretPosition(0);
              ysize.setText(Float.toString(h2.y_size));
              ysize.setCaretPosition(0);
              zsize.setText(Float.toString(h2.z_size));
              zsize.setCaretPosition(0);
              bits.setText(Short.toString(h2.bits));
            } catch (Exception ex){
              System.out.println(ex);
              xdim.setText("");
              ydim.setText("");
              zdim.setText("");
              xsize.setText("");
              ysize.setText("");
              zsize.setText("");
              bits.setText("");
            }
          } else {
            xdim.setText("");
            ydim.setText("");
            zdim.setText("");
            xsize.setText("");
            ysize.setText("");
            zsize.setText("");
            bits.setText("");
          }
        }
      });
    }
  }

  
  
  static class ChooserURLButton extends JButton {
    String theURL;
    ChooserURLButton(final JFileChooser chooser){
      super("Import URL...");
      chooser.setAccessory(this);

      addActionListener(new ActionListener(){
        public void actionPerformed(ActionEvent e){
          theURL=null;
          theURL=JOptionPane.showInputDialog("URL of 8- or 16-bit tiff, gif or jpeg:");   
          if(theURL != null)
            chooser.cancelSelection();
        }
      });
    }
    String getTheURL(){
      return theURL;
    }
  }

  class StateAdder implements ActionListener{
    private File myfile;
    public void forgetFileName(){
      myfile=null;
    }
    public void actionPerformed(ActionEvent e){

      if(ovolume[0]==null){
        new ErrorMessage("An image file must be loaded before contours can be loaded");
        return;
      }

      final JPanel filep=new JPanel();
      filep.setBorder(BorderFactory.createLineBorder(Color.gray));
      filep.setLayout(new GridLayout(4,1));

      final JPanel p1=new JPanel();
      p1.setLayout(new BorderLayout());

        final JLabel v=new JLabel(" Version:");
        Font oldfont=v.getFont();
        float newfontsize=oldfont.getSize2D();
        if(newfontsize > 12)
          newfontsize=newfontsize-3;
        else if(newfontsize > 9)
          newfontsize=9;
        Font newfont=oldfont.deriveFont(newfontsize);
        v.setFont(newfont);
      p1.add(v,BorderLayout.WEST);

        final JTextField version=new JTextField();
        version.setFont(newfont);
        version.setEditable(false);
      p1.add(version,BorderLayout.CENTER);

      filep.add(p1);

      final JLabel background=new JLabel(" Image File:");
      background.setFont(newfont);
      filep.add(background);

      final JTextField backgroundf=new JTextField();
      backgroundf.setFont(newfont);
      backgroundf.setColumns(15);
      backgroundf.setEditable(false);
      filep.add(backgroundf);

      final JPanel p2=new JPanel();
      p2.setLayout(new BorderLayout());

        final JLabel l=new JLabel(" Saved By:");
        l.setFont(newfont);
      p2.add(l,BorderLayout.WEST);

        final JTextField name=new JTextField();
        name.setFont(newfont);
        name.setEditable(false);
      p2.add(name,BorderLayout.CENTER);

      filep.add(p2);

      final JFileChooser chooser=new JFileChooser(System.getProperty("user.dir"));
      chooser.setAccessory(filep);

      chooser.addPropertyChangeListener(new PropertyChangeListener(){
        public void propertyChange(PropertyChangeEvent e){

          if(chooser.getSelectedFile() != null){
            try{
              FileInputStream fin = new FileInputStream(chooser.getSelectedFile());
              ObjectInputStream s = new ObjectInputStream(fin);
              double myversion=s.readDouble();
              version.setText(Double.toString(myversion));
              backgroundf.setText((String) s.readObject());
              if(myversion > 3)
                name.setText((String) s.readObject());
              else
                name.setText("");
            } catch (Exception ex){
              version.setText("");
              backgroundf.setText("");
              name.setText("");
            }
          } else {
            version.setText("");
            backgroundf.setText("");
            name.setText("");
          }
        }
      });
      int returnVal=chooser.showOpenDialog(thisthis);
      if(returnVal == JFileChooser.APPROVE_OPTION){
        myfile=chooser.getSelectedFile();
        File mytmpfile=myfile;
        try{
          mytmpfile=myfile.getCanonicalFile();
          FileInputStream fin = new FileInputStream(myfile);
          ObjectInputStream s = new ObjectInputStream(fin);
          double myversion=s.readDouble();
          if(myversion==1 || myversion==2 || myversion==3)
            new ErrorMessage("This contour file was saved using an older file format\nthat is incompatible with this program");
          String mybackgroundf=(String)s.readObject();
          String newstructuresname=(String)s.readObject();
          Header myheader=(Header)s.readObject();
          String [][] loadnames=(String[][])s.readObject();
          Color [][] loadcolors=(Color[][])s.readObject();
          short birthorder=s.readShort();
          PermanentPolygon [] loadregion=(PermanentPolygon[]) s.readObject();
          String [][] loaducffiles=(String[][])s.readObject();
          fin.close();
          if(!ovolume[0].myheader[0].matches(myheader)){
            new ErrorMessage("The image header does not match the header saved with the contours,\nwhich belonged to "+mybackgroundf);
            return;
          }
          final JComboBox jcb=new JComboBox(loadnames[orientation/2]);

          final JDialog dialog = new JDialog((Frame)null,true);

          final JLabel jspat=new JLabel(" Add Structure:");
          final JLabel jstn=new JLabel(" Using Structure Name:");
          final JTextField newsname=new JTextField();
          final JButton doit=new JButton("Done");
          doit.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
              dialog.dispose();
            }
          });

          dialog.getContentPane().setLayout(new GridLayout(5,1));
          dialog.getContentPane().add(jspat);
          dialog.getContentPane().add(jcb);
          dialog.getContentPane().add(jstn);
          dialog.getContentPane().add(newsname);
          dialog.getContentPane().add(doit);
          dialog.show();
          if(!structureComboBox.addStructureName(newsname.getText())){
            JOptionPane.showMessageDialog(null,
              "The new structure name you specified was not useable",
              "Name Selection Error",
              JOptionPane.ERROR_MESSAGE);
            return;
          }
          structureColors[orientation/2][structureColors[orientation/2].length-1]=loadcolors[orientation/2][jcb.getSelectedIndex()];
          for(short i=0;i<birthorder;i++)
            if(loadregion[i].matches(jcb.getSelectedIndex(),orientation/2)){
              MultiTracer.this.permregion[MultiTracer.this.regionindex]=loadregion[i];
              MultiTracer.this.permregion[MultiTracer.this.regionindex].setIndex(MultiTracer.this.structureComboBox.getSelectedIndex());
              MultiTracer.this.region[MultiTracer.this.regionindex]=loadregion[i];
              MultiTracer.this.region[MultiTracer.this.regionindex].setIndex(MultiTracer.this.structureComboBox.getSelectedIndex());
              selectedregionindex=regionindex;
              regionindex++;
              if(regionindex==permregion.length){
                PermanentPolygon [] ppp=new PermanentPolygon[permregion.length+10];
                LabelledPolygon [] p=new LabelledPolygon[permregion.length+10];
                for(short j=0;j<regionindex;j++){
                  ppp[j]=permregion[j];
                  p[j]=region[j];
                }
                permregion=ppp;
                region=p;
              }
            }
          structureComboBox.setStructures(structureNames,structureColors,ucfFiles);
          structureComboBox.reformat();
          annotationsIn();
          instantiatePolygons();
          repaint();

        } catch(IOException ex){
          new ErrorMessage("Attempt to read "+mytmpfile.toString()+" failed");
          System.err.println(ex);
          return;
        } catch(ClassNotFoundException ex){
          new ErrorMessage("Attempt to read "+mytmpfile.toString()+" failed");
          System.err.println(ex);
          return;
        }
      }
    }
  }


}

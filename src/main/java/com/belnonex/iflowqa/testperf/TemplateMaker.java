package com.belnonex.iflowqa.testperf;

import com.belnonex.iflow.model.workflow.JavaAction;
import com.belnonex.iflow.model.workflow.JavaActionSet;
import com.belnonex.iflow.model.workflow.Node;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WFSession;

import java.awt.Point;

/**
 * Builds and saves a linear workflow plan for one starter user and returns the id of the created
 * process definition.
 */
public class TemplateMaker {

  private WFSession _wfSession;
  private LogHandler _lh = null;

  public TemplateMaker(WFSession wfsession, LogHandler lh) {
    _wfSession = wfsession;
    _lh = lh;
  }

  /**
   * Chains Start, four nodes named after the next four user numbers, and Exit with arrows Action1
   * to Action5. For userNumber 1, the nodes are Perf2 to Perf5 with roles Group2 to Group5. Any
   * exception logs the error, closes the shared log and exits the JVM, so callers receive an id
   * only on success.
   */
  public long createPlan(String planName, long userNumber, boolean TempWithScrJaction) {

    Plan    plan ;

    int x = 100, y = 150;
    long pid = -1;

    try {

      plan = WFObjectFactory.getPlan();
      plan.setWFSession (_wfSession);
      plan.startEdit ();

           JavaActionSet jactionPrologSet = null;
           JavaActionSet jactionEpilogSet = null;

    	   // These counter attributes and Java action sets are added only when script and Java
    	   // action mode is on. Otherwise the action sets stay null and are never attached.
    	   if (TempWithScrJaction) {

    		    plan.addDataItemRef ("PrologJScrCntr","INTEGER");
    		    plan.addDataItemRef ("EpilogJScrCntr","INTEGER");
    			plan.addDataItemRef ("PrologJActCntr","INTEGER");
    			plan.addDataItemRef ("EpilogJActCntr","INTEGER");
        
    	       jactionPrologSet = 
                  WFObjectFactory.getJavaActionSet();
               JavaAction[] jActionProlog = jactionPrologSet.createJavaActions( 1 );
               jActionProlog [ 0 ].setActionName("PrologJAction");
               jActionProlog [ 0 ].setMethodName("setUDAValue(String, String, IflowEnactmentContextIntf)" );
               jActionProlog [ 0 ].setClassName("com.belnonex.iflow.actions.IflowActions");
               // The action writes to PrologJActCntr, with the current PrologJScrCntr attribute
               // value and the enactment context as its other arguments.
               jActionProlog [ 0 ].setArgumentsUDANames("<E>\"PrologJActCntr\"</E><E>uda.PrologJScrCntr</E><E>__IEC</E>");
               jactionPrologSet.setJavaActions(jActionProlog);

    	       jactionEpilogSet = 
                  WFObjectFactory.getJavaActionSet();
               JavaAction[] jActionEpilog = jactionEpilogSet.createJavaActions( 1 );
               jActionEpilog [ 0 ].setActionName("EpilogJAction");
               jActionEpilog [ 0 ].setMethodName("setUDAValue(String, String, IflowEnactmentContextIntf)" );
               jActionEpilog [ 0 ].setClassName("com.belnonex.iflow.actions.IflowActions");
               jActionEpilog [ 0 ].setArgumentsUDANames("<E>\"EpilogJActCntr\"</E><E>uda.EpilogJScrCntr</E><E>__IEC</E>");
               jactionEpilogSet.setJavaActions(jActionEpilog);
    	   }

    	   plan.setName (planName);
           plan.setTitle(planName + " Performance Test");

           // Start is placed at (x, 50), above the first task node.
           Node startNode = plan.addNode("Start", 0);
           startNode.setPosition (new Point(x, 50));
           Node old = startNode;

           for (int i = 0; i < 4; i++) {
            Node new_node = plan.addNode("Perf" + (userNumber+1+i), 2);

            if (TempWithScrJaction) {
        	  String prologScript = "var x = getProcessAttribute(\"PrologJScrCntr\");" +
                "setProcessAttribute(\"PrologJScrCntr\",\"Integer\",x+1);";
              String epilogScript = "var x = getProcessAttribute(\"EpilogJScrCntr\");" +
                "setProcessAttribute(\"EpilogJScrCntr\",\"Integer\",x+1);";
              // Each node's scripts increment the counters by one. The same two action set objects
              // are shared by all four nodes.
              new_node.setPrologueScript(prologScript);
              new_node.setEpilogueScript(epilogScript);
              new_node.setPrologueJavaActionSet(jactionPrologSet);
              new_node.setEpilogueJavaActionSet(jactionEpilogSet);
            }
            
            new_node.setPosition (new Point(x, y));
            new_node.setRole ("Group" + (userNumber+1+i));
            // Links each node from the previous one. The first arrow starts from the Start node.
            plan.addArrow("Action" + (1+i), 0L, old, new_node);
            old = new_node;
            // Lays the four nodes out clockwise: (100,150), (100,275), (300,275) and (300,150).
            if (i == 0) y += 125;
            if (i == 1) x += 200;
            if (i == 2) y -= 125;
           }

           Node exitNode = plan.addNode("Exit", 1);
           // Exit ends at (300, 50), above the last task node, because x was moved to 300.
           exitNode.setPosition (new Point(x, 50));
           plan.addArrow("Action5", 0L, old, exitNode);

           // The plan is saved as a process definition, and the id is read from the returned plan,
           // not from the edited one.
           Plan newplan = plan.createProcessDef();
           pid = newplan.getId();

    }
    catch (Exception e) {
         e.printStackTrace();
        _lh.print(e.toString());
        _lh.closeLog();
        System.exit(-1);
    }

   return pid;
  }
}

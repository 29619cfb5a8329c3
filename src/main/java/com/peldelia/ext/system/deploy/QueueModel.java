/*
 * Holds one application's JMS queue: its queue name, JNDI name, deploy date and default flag, plus
 * destination and message-driven bean names that are used for WebSphere. newInstance derives all
 * names from the application name and one of two queue type codes. compareTo orders instances by
 * queue name, ignoring case.
 */
package com.peldelia.ext.system.deploy;

import java.io.Serializable;
import java.util.Date;

public class QueueModel implements Serializable, Comparable<QueueModel> {
   public static final long serialVersionUID = 1L;

   public static final String EOS_INVOKE_QUEUE = "EOS_INVOKE_QUEUE";
   
   public static final String EOS_RESULT_QUEUE = "EOS_RESULT_QUEUE";
   
   public static final String EOS_INVOKE_QUEUE_DESTNAME = "EOSJMSQueue_Invoke";
   
   public static final String EOS_RESULT_QUEUE_DESTNAME = "EOSJMSQueue_Result";
   
   public static final String EOS_INVOKE_QUEUE_ACT = "EOSMessageQueueAct_Invoke";
   
   public static final String EOS_RESULT_QUEUE_ACT = "EOSMessageQueueAct_Result";
   
   public static final int EOS_QUEUE_TYPE_INVOKE = 1;
   
   public static final int EOS_QUEUE_TYPE_RESULT = 2;

   private String queueName;

   private String jndiName;

   private Date deployedDate;
   
   private boolean isDefault = false;
    
   private String destName;
   
   private String mdbName;
   
   private String mdbjndi;

   public boolean isDefault() {
      return isDefault;
   }

   public void setDefault(boolean isDefault) {
      this.isDefault = isDefault;
   }
   
   /**
    * For appName "crm" and type 1, this gives queueName "crm.EOS_INVOKE_QUEUE" and jndiName
    * "crm/EOS_INVOKE_QUEUE", and type 2 uses EOS_RESULT_QUEUE instead. Any other type returns null
    * before serverType is examined.
    */
   public static QueueModel newInstance(String serverType,String appName,int queueType){
	   QueueModel queue = new QueueModel();
	   if(queueType ==  QueueModel.EOS_QUEUE_TYPE_INVOKE){
		   queue.queueName = appName+"."+QueueModel.EOS_INVOKE_QUEUE;
		   queue.jndiName = appName+"/"+QueueModel.EOS_INVOKE_QUEUE;
	   }else if(queueType == QueueModel.EOS_QUEUE_TYPE_RESULT){
		   queue.queueName = appName+"."+QueueModel.EOS_RESULT_QUEUE;
		   queue.jndiName = appName+"/"+QueueModel.EOS_RESULT_QUEUE;
	   }else{
		   return null;
	   } 
	   // The check is a case-insensitive prefix match, so "WebSphere6.1" matches. For any other
	   // server, destName, mdbName and mdbjndi stay null. A null serverType throws here.
	   if(serverType.toLowerCase().startsWith("websphere")){
		   if(queueType ==  QueueModel.EOS_QUEUE_TYPE_INVOKE){
			   queue.destName = appName+"/"+QueueModel.EOS_INVOKE_QUEUE_DESTNAME;
			   queue.mdbName = appName+"."+QueueModel.EOS_INVOKE_QUEUE_ACT;
			   queue.mdbjndi = appName+"/"+QueueModel.EOS_INVOKE_QUEUE_ACT;
		   }else{
			   queue.destName = appName+"/"+QueueModel.EOS_RESULT_QUEUE_DESTNAME;
			   queue.mdbName = appName+"."+QueueModel.EOS_RESULT_QUEUE_ACT;
			   queue.mdbjndi = appName+"/"+QueueModel.EOS_RESULT_QUEUE_ACT;
		   }
	   }
	   return queue;
   }

   public String getJndiName() {
      return jndiName;
   }

   public void setJndiName(String jndiName) {
      // The setters trim their argument, so null throws NullPointerException. newInstance assigns
      // the fields directly and does not trim.
      this.jndiName = jndiName.trim();
   }

   public String getQueueName() {
      return queueName;
   }

   public void setQueueName(String queueName) {
      this.queueName = queueName.trim();
   }

   public Date getDeployedDate() {
      return deployedDate;
   }

   public void setDeployedDate(Date deployedDate) {
      this.deployedDate = deployedDate;
   }

   /**
    * Names differing only in case compare as 0. A null queueName on either side throws.
    */
   public int compareTo(QueueModel o) {
      return getQueueName().compareToIgnoreCase(o.getQueueName());
   }

public String getDestName() {
	return destName;
}

public String getMdbjndi() {
	return mdbjndi;
}

public String getMdbName() {
	return mdbName;
}

public void setDestName(String destName) {
	this.destName = destName;
}

public void setMdbjndi(String mdbjndi) {
	this.mdbjndi = mdbjndi;
}

public void setMdbName(String mdbName) {
	this.mdbName = mdbName;
}
}

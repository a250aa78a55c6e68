/*
 * Scans a build log for exceptions, error lines and failures, groups each finding under the task
 * heading that comes before it, and emails the grouped report. main reads the file line by line: a
 * line that ends in a colon and does not start with a space opens a new Task, and later findings
 * become children of the current Task. After the scan, only Tasks with at least one child go into
 * the message. sendEmail is called only when at least one such Task exists.
 */
package com.lanritec.belvarex.util.deploy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class ErrorSearch {
	/**
	 * Default recipient list, which main replaces as a whole when more than one argument is given.
	 */
	private static String [] RECIPIENTS = {"dev01@mail.example", "dev02@mail.example", "dev03@mail.example", "dev04@mail.example", "dev05@mail.example", "dev06@mail.example", "dev07@mail.example", "dev08@mail.example", "dev09@mail.example", "dev10@mail.example", "dev11@mail.example"};

	private static final String VERSION = "$Id: ErrorSearch.java 69730 2013-09-24 20:45:58Z DevUserC $";

	/**
	 * args[0] must be the log path, and any further arguments become the recipients; for example,
	 * three arguments give two recipients.
	 */
	public static void main(String[] args) {
		System.out.println("Formatting Error/Exception log: ");
		File f = new File(args[0]);
		
		if(args.length > 1){
			RECIPIENTS = new String [args.length -1];
			for(int i = 0; i < RECIPIENTS.length; i++){
				RECIPIENTS[i] = args[i+1];
			}
		}
		
		System.out.print("'" + f.getAbsoluteFile() + "'...");
		
		FileReader fr = null;
		BufferedReader br = null;
		ArrayList<Task> parents = new ArrayList<Task>();
		String currentLine;
		StringBuilder message = new StringBuilder();
		
		try {
			fr = new FileReader(f);
			br = new BufferedReader(fr);
			Task parent = null;
			int lineNum = 0;
			// Findings before the first task heading are kept under this placeholder task, which
			// appears in the report only if it gets children.
			parent = new Task("No task");
			parents.add(parent);

			while ((currentLine = br.readLine()) != null) {
				// The original text is kept for the report, while matching is done on the
				// lower-cased copy.
				String capitalCurrentLine = currentLine;
				currentLine = currentLine.toLowerCase();
				lineNum++;
				if(currentLine.contains("exception")){
					String exceptTitle = "\t\t" + "(" + lineNum + ")\t-\t" + capitalCurrentLine.trim();
					StringBuilder exceptBody = new StringBuilder("");
					// Following lines that contain "at " or are blank are taken as the stack
					// trace. The first other line ends the trace and is then examined by the
					// checks below rather than skipped.
					while ((currentLine = br.readLine()) != null){
						lineNum++;
						if(currentLine.contains("at ") || currentLine.trim().length() <= 0){
							exceptBody.append("\n\t\t\t\t" + currentLine);
						}
						else{
							break;
						}
					}
					// There are three outcomes: a trace was collected, the next line itself looks
					// like an exception message, or neither, in which case the line is flagged as
					// possibly just a name containing "exception".
					if(exceptBody.toString().length() > 0 ){
						parent.addChild(exceptTitle);
						parent.addChild(exceptBody.toString());						
					}
					else if(currentLine != null && currentLine.contains("exception:")){
						parent.addChild(exceptTitle);
					}
					else{
						parent.addChild("\t\tThe following is either an exception or a rule name containing 'exception':\n" + exceptTitle);
					}
					capitalCurrentLine = currentLine;
					// End of log reached while reading the stack trace
					if (currentLine == null) {
						break;
					}
				}
				// The line following a stack trace is checked as well
				if(!currentLine.startsWith(" ") && currentLine.trim().endsWith(":")){
					// Only the text after the last "0m" in the heading is used as the task name; a
					// heading without "0m" is kept whole.
					String [] temp = capitalCurrentLine.split("0m");
					parent = new Task("*******************************\n" + temp[temp.length-1] + "\n*******************************");
					parents.add(parent);
					continue;
				}
				else if (currentLine.contains(" error")) {
					// Summary lines that report zero errors, and the "fail on error" setting, are
					// kept out of the report.
					if (!currentLine.contains("0 errors") && !currentLine.contains("error: 0") && !currentLine.contains("errors: 0") && !currentLine.contains("fail on error")) {
						parent.addChild("\t\t" + "(" + lineNum + ")\t-\t" + capitalCurrentLine.trim());
						// For tasks whose names contain both "database" and "setup", two more
						// lines are read and the second one is reported as well.
						if (parent.getName().toLowerCase().contains("database") && parent.getName().toLowerCase().contains("setup") && (currentLine = br.readLine()) != null) {
							
							currentLine = br.readLine();
							if (currentLine != null) {
								capitalCurrentLine = currentLine;
								lineNum++;
								
								parent.addChild("\t\t" + "(" + lineNum + ")\t-\t" + capitalCurrentLine.trim());
							}
						}
						
					}
				}
				else if(currentLine.contains("failed")){
					parent.addChild(capitalCurrentLine);
				}
				
			}
			
			// The build tag and URL come from the BUILD_TAG and BUILD_URL environment variables;
			// when either is unset, "null" appears in the text.
			message.append("Errors In Build " + System.getenv("BUILD_TAG") + " (" + System.getenv("BUILD_URL") + ") by task:\n");
			boolean containsError = false;
			for (Task t : parents) {
				if (t.hasChildren()) {
					containsError = true;
					message.append(t.getName() + "\n\t\t(Line)\t-\terror:\n" + t.childrenToString());
				}
			}
			System.out.print("Done\n");
			System.out.println("Sending Error/Exception email...");
			// A mail failure is printed and does not stop the program, and nothing is sent when no
			// task has findings.
			try{
				if(containsError){
					sendEmail(RECIPIENTS, "Errors in Build " + System.getenv("BUILD_TAG"), message.toString(), "Hudson_Server");
					System.out.print("Done\n");
				}
				else{
					System.out.println("No errors in build. Not sending Email");
				}
			}catch(MessagingException e){
				System.out.println("Unable to send email: ");
				e.printStackTrace();
			}
			
		} catch (IOException e) {
			System.out.println("Unable to Format Error/Exception log:\n");
			e.printStackTrace();
		} finally {
			// Both readers are closed here whether parsing succeeded or not.
			try {
				if (br != null){
					br.close();
				}
				if (fr != null){
					fr.close();
				}
			} catch (IOException e1) {
				System.out.println("Unable to close BufferedReader and FileReader Streams");
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends a plain-text message from the given sender to every recipient through a fixed SMTP
	 * host; a bad address or a failed send surfaces as MessagingException.
	 */
	public static void sendEmail(String[] recipients, String subject, String message, String from) throws MessagingException
	{
		// Set the host smtp address
		Properties props = new Properties();
		props.put("mail.smtp.host", "smtp.corp.example");
		// getDefaultInstance returns a shared session, so once it exists, properties passed on
		// later calls may be ignored.
		Session session = Session.getDefaultInstance(props, null);

		// create a message
		Message msg = new MimeMessage(session);

		// set the from and to address
		InternetAddress addressFrom = new InternetAddress(from);
		msg.setFrom(addressFrom);
		
		InternetAddress[] addressTo = new InternetAddress[recipients.length]; 
		for (int i = 0; i < recipients.length; i++)
	    {
	        addressTo[i] = new InternetAddress(recipients[i]);
	    }
		msg.setRecipients(Message.RecipientType.TO, addressTo);
		
		// Custom header
		msg.addHeader("MyHeaderName", "myHeaderValue");

		// Setting the Subject and Content Type
		msg.setSubject(subject);
		msg.setContent(message, "text/plain");
		Transport.send(msg);
	}
	
	/**
	 * A task heading and the report lines collected under it, kept in the order they were found.
	 */
	public static class Task{
		String taskName;
		ArrayList <String> child;
		
		public Task(String taskName){
			this.taskName = taskName;
			child = new ArrayList<String>();
		}
		
		void addChild(String s){
			child.add(s);
		}
		
		boolean hasChildren(){
			return child.size() > 0;
		}
		
		/**
		 * Joins the children with a newline after each one, including the last.
		 */
		String childrenToString(){
			StringBuilder sb = new StringBuilder();
			for(String s : child){
				sb.append(s + "\n");
			}
			return sb.toString();
		}
		
		String getName(){
			return taskName;
		}
	}
}

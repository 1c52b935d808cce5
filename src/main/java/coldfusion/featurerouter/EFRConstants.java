/*
 * Assigns each licensable feature a fixed Integer code from 1 to 35 and maps every code to a
 * display name. The constants are the values the edition classes compare against, and
 * featureNameMap is filled once by the static block when the class loads. The map is private, and
 * after that block only getFeatureName reads it, so the names cannot change at run time.
 */
package coldfusion.featurerouter;

import java.util.HashMap;
import java.util.Map;

public class EFRConstants {
	
	
	/**
	 * Each code is boxed once, so the same Integer object serves as a map key here and as the
	 * source of intValue() in the edition checks.
	 */
	public static final Integer document_service = new Integer(1);
	public static final Integer pdf_form_processing= new Integer(2);
	public static final Integer pdf_document_manipulation = new Integer(3);
	public static final Integer server_side_printing= new Integer(4);
	public static final Integer presentation_generation = new Integer(5);
	public static final Integer pdf_generation = new Integer(6);
	public static final Integer flash_paper_generation = new Integer(7);
	public static final Integer structured_reporting = new Integer(8);
	public static final Integer exchange_server_integration= new Integer(9);
	
	/**
	 * Codes 19 to 35 are the ones StandardServerEdition refuses. Codes 1 to 18 are allowed there.
	 */
	public static final Integer multi_threaded_cfml= new Integer(10);
	public static final Integer send_gateway_message = new Integer(11);
	public static final Integer gateway_architecture = new Integer(12);
	public static final Integer enterprise_im_gateways= new Integer(13);
	public static final Integer asynchronous_cfml_gateway = new Integer(14);
	public static final Integer sms_gateway = new Integer(15);
	public static final Integer jms_gateway= new Integer(16);
	public static final Integer tcp_ip_socket_gateway = new Integer(17);
	public static final Integer directory_watcher_gateway= new Integer(18);
	public static final Integer multi_server_monitoring= new Integer(19);
	public static final Integer server_monitoring_and_api= new Integer(20);
	public static final Integer support_64_bit_solaris= new Integer(21);
	public static final Integer admin_user_and_role_management= new Integer(22);
	public static final Integer request_limit_management = new Integer(23);
	public static final Integer os_vertualization_support = new Integer(24);
	public static final Integer fips_140_strong_cryptography = new Integer(25);
	public static final Integer web_multi_instance_manager = new Integer(26);
	public static final Integer web_cluster_manager = new Integer(27);
	public static final Integer j2ee_package_deploy = new Integer(28);
	public static final Integer multi_server_instances = new Integer(29);
	public static final Integer instance_clustering = new Integer(30);
	public static final Integer enterprise_data_drivers = new Integer(31);
	public static final Integer full_j2ee_server_included = new Integer(32);
	public static final Integer cf_archive_and_deployment = new Integer(33);
	/**
	 * enterprise_server_security is 34 and cache_new_engines is 35. The standard edition's refusal
	 * test lists them in the other order, which has no effect because the test is an OR of
	 * equality checks.
	 */
	public static final Integer enterprise_server_security = new Integer(34);
	public static final Integer cache_new_engines = new Integer(35);
	
	/**
	 * Keys are the Integer code constants and values are display Strings. The static block below
	 * is the only writer.
	 */
	private static final Map featureNameMap = new HashMap();
	static {
				
		// Each code is put once. A second put with the same code would silently replace the
		// earlier name, because HashMap keeps one value per key.
		featureNameMap.put(document_service, "Document Service");
		featureNameMap.put(pdf_form_processing, "PDF Form Processing");
		featureNameMap.put(pdf_document_manipulation, "PDF Document Manipulation");
		featureNameMap.put(server_side_printing, "Server Side Printing");
		featureNameMap.put(presentation_generation, "Presentation Generation");
		featureNameMap.put(pdf_generation, "PDF Generation");
		featureNameMap.put(flash_paper_generation, "Flash Paper Generation");
		featureNameMap.put(structured_reporting,"Structured Reporting");
		featureNameMap.put(exchange_server_integration, "Exchange Server Integration");
		
		featureNameMap.put(multi_threaded_cfml,"Multi Threaded CFML");
		featureNameMap.put(send_gateway_message,"Send Message To Event Gateway");
		featureNameMap.put(gateway_architecture,"Gateway Architecture");
		featureNameMap.put(enterprise_im_gateways, "Enterprise IM Gateways");
		featureNameMap.put(asynchronous_cfml_gateway,"Asynchronous CFML Gateway");
		featureNameMap.put(sms_gateway,"SMS Gateway");
		
		featureNameMap.put(jms_gateway,"JMS Gateway");
		featureNameMap.put(tcp_ip_socket_gateway, "TCP/IP Socket Gateway");
		featureNameMap.put(directory_watcher_gateway,"Directory Watcher Gateway");
		featureNameMap.put(multi_server_monitoring,"Multi Server Monitoring");
		featureNameMap.put(server_monitoring_and_api,"Server Monitoring And API");
		featureNameMap.put(support_64_bit_solaris,"64 Bit Support");
		featureNameMap.put(admin_user_and_role_management, "Admin User And Role Management");
		featureNameMap.put(request_limit_management,"Request Limit Management");
		featureNameMap.put(os_vertualization_support,"OS Vertualization Support");
		
		
		featureNameMap.put(fips_140_strong_cryptography, "FIPS-140 Compliant Strong Cryptography");
		featureNameMap.put(web_multi_instance_manager, "Web-based Multi-Instance Manager");
		featureNameMap.put(web_cluster_manager, "Web-based Cluster Manager");
		featureNameMap.put(j2ee_package_deploy, "J2EE Package Deploy");
		featureNameMap.put(multi_server_instances, "Multiple Server Instances");
		
		featureNameMap.put(instance_clustering, "Instance Clustering");
		featureNameMap.put(enterprise_data_drivers, "Enterprise Database Drivers");
		featureNameMap.put(full_j2ee_server_included, "Full J2EE Server");
		featureNameMap.put(cf_archive_and_deployment, "ColdFusion Archive and Deployment");
		featureNameMap.put(enterprise_server_security, "Enterprise Server Security");
		featureNameMap.put(cache_new_engines, "Distributed Cache Engines");
		
	}
	 /**
	  * Unknown codes give "" rather than null. For example, 6 gives "PDF Generation" and 36 gives
	  * "".
	  */
	 public static String getFeatureName(int featureCode) {
		 // A new Integer is built just for the lookup. It still finds the stored constant because
		 // HashMap matches keys with equals, which compares the wrapped int values.
		 Object obj = featureNameMap.get(new Integer(featureCode));
		 if (obj == null) {
			 return "";
		 }
		 // The stored values are Strings, so toString returns the name unchanged.
		 return obj.toString();
	 }
		
	
	

}

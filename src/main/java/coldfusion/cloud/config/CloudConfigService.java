/*
 * Keeps named cloud service configurations as structs in a ConfigMap saved to a file, and turns a
 * struct into a validated AbstractCloudConfig by handing it to the ServiceFactory service its
 * serviceName selects. load must run first: it reads the file, or starts an empty map, and every
 * accessor uses that map. addConfigData, modifyConfigData and deleteConfigData each change the map
 * and then call store to write it back whole. transformToCloudConfig validates on add, modify and
 * lookup, and also for configs defined in the current application's settings, which are never
 * stored here.
 */
package coldfusion.cloud.config;

import coldfusion.cloud.CloudServiceName;
import coldfusion.cloud.VendorCredentialService;
import coldfusion.cloud.exception.ValidationException;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.Struct;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;
import coldfusion.util.StructUtil;
import coldfusion.util.Utils;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.stream.Collectors;

import static coldfusion.cloud.aws.AWSConstants.CONDITIONS_MAX_NUMBER_OF_RETRIES;
import static coldfusion.cloud.aws.AWSConstants.CONFIG_ALIAS;
import static coldfusion.cloud.aws.AWSConstants.NUM_RETRIES;
import static coldfusion.cloud.aws.AWSConstants.SERVICE_NAME;
import static java.util.Objects.isNull;

public class CloudConfigService extends ServiceBase implements Observer, StructUtil {

    ValidatorFiller filler  = ValidatorFiller.INSTANCE;

    private File cloudConfigFile;
    private ConfigMap configSetting;

    private static final String CLOUD_SERVICE_CONFIG_LIST_KEY   = "CLOUDSERVICECONFIG"; //application scope
    private static final String ALIAS_KEY                       = "ALIAS";

    /**
     * Only records the file; nothing is read until load runs, so configSetting is null before
     * then.
     */
    public CloudConfigService(File cloudConfigFile) {
        this.cloudConfigFile = cloudConfigFile;
    }

    /**
     * The copy matters because transformToCloudConfig writes the upper-cased serviceName into the
     * struct it receives. The caller's struct stays unchanged, while the stored copy holds the
     * normalised name, so "sqs" is saved as "SQS".
     */
    public void addConfigData(Struct struct) {
        if (!struct.containsKey(SERVICE_NAME)) {
            throw new RuntimeException("serviceName field not present");
        }

        Struct structCopy = null;
        try {
            structCopy = (Struct) struct.duplicate();
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Unable to make a copy of Struct!");
        }
        // The alias is taken from the built config, so validation must pass before the duplicate
        // check; any failure leaves both the map and the file untouched.
        AbstractCloudConfig cloudConfig = transformToCloudConfig(structCopy);             //validation

        // An existing alias is never overwritten here; changes go through modifyConfigData.
        if (configSetting.containsKey(cloudConfig.getConfigAlias())) {
            throw new ValidationException(cloudConfig.getConfigAlias() + " alias already exists.");
        }
        configSetting.put(cloudConfig.getConfigAlias(), structCopy);
        store();
    }


    public List<Struct> getAllConfigData(){

        Collection<Map>            cloudConfigs =  configSetting.values();
        return cloudConfigs
                            .stream()
                            .filter(Objects::nonNull)
                            .map  (map -> {
                                      Struct struct = new Struct();
                                      struct.putAll(map);
                                      return struct;
                                  })
                            .collect(Collectors.toList()); //convert to struct

    }

    public void deleteConfigData(String alias) {

        // Deleting an unknown alias raises an error instead of doing nothing.
        if (!configSetting.containsKey(alias)) {
            throw new ConfigDoesNotExistException(alias);
        }
        configSetting.remove(alias);
        store();
    }

    public Struct getConfigData(String alias){

        // A missing alias raises ConfigDoesNotExistException; otherwise the stored map is copied
        // into a new Struct, as in getAllConfigData.
        Map map = (Map)configSetting.get(alias);
        if (map == null) {
            throw new ConfigDoesNotExistException(alias);
        }
        Struct struct = new Struct();
        struct.putAll(map);           //convert to struct
        return struct;
    }

    /**
     * Each call builds a new config from the stored struct. A null or unknown alias gives
     * ValidationException here, not ConfigDoesNotExistException.
     */
    public AbstractCloudConfig getConfig(String alias){
        if (Objects.nonNull(alias) && configSetting.containsKey(alias)) {
            return transformToCloudConfig(getConfigData(alias));
        } else {
            throw new ValidationException("Invalid Cloud Config Alias (null/Not found)");
        }
    }

    //merges the new values into the stored config, validates and stores it
    @SuppressWarnings("unchecked")
    public void modifyConfigData(String oldAlias, Struct struct) {

        if (isNull(oldAlias)) {
            throw new ValidationException("oldAlias is null.");
        } else if (isNull(struct)) {
            throw new ValidationException("config struct is null");
        }
        if (!configSetting.containsKey(oldAlias)) {
            throw new ConfigDoesNotExistException(oldAlias);
        }

        // The alias is the map key, so a change struct may not carry one.
        if (struct.containsKey(CONFIG_ALIAS)) {
            throw new ValidationException("Alias cannot be modified once created. Please create configuration with a new alias");
        }

        Struct    oldStruct = null;
        try {
            // A deep copy: the merge below changes nested maps in place, and a modify that fails
            // validation must leave the stored config as it was.
            oldStruct = (Struct) getConfigData(oldAlias).duplicate();
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Unable to make a copy of Struct!");
        }
        // Example: stored {retryPolicy:{numRetries:3, backoffStrategy:{...}}, apiCallTimeout:10}
        // merged with {retryPolicy:{numRetries:5}} gives numRetries 5 and keeps backoffStrategy
        // and apiCallTimeout as they were.
        replaceOldValues(oldStruct,struct);
        AbstractCloudConfig   cloudConfig = transformToCloudConfig(oldStruct);   //validation
        // Whatever alias the validated config reports, the entry stays under oldAlias.
        cloudConfig.setConfigAlias(oldAlias);

        // The merged struct is saved as a plain Map built from its case-handled keys, the same Map
        // form getConfigData reads back, and put replaces the previous entry.
        configSetting.put(cloudConfig.getConfigAlias(),
                                oldStruct.caseHandledKeySet().stream().collect(Collectors.toMap(key -> key, oldStruct::get)));
        store();
    }

    @Override
    public void load() throws ServiceException {
        try {
            // The file is canonicalised first, and store later writes to that same resolved path.
            // If nothing deserialises, an empty ConfigMap is started, and any failure is wrapped
            // in ServiceException.
            cloudConfigFile = Utils.getCanonicalFile(cloudConfigFile);
            configSetting = (ConfigMap) deserialize(cloudConfigFile);
            if (configSetting == null) {
                configSetting = new ConfigMap(this, "cloudConfig");
            }
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    @Override
    public Map getResourceBundle() {
        // The bundle is built once and then reused from the rb field.
        if (rb == null) {
            rb = new HashMap();
            rb.put("cloudConfig.formats", "coldfusion.server.MapFormatter");
            rb.put("cloudConfig.value", "");
        }
        return rb;
    }

    @Override
    public void update(Observable o, Object arg) {
    }

    @Override
    public void store() {
        serialize(configSetting, cloudConfigFile);
    }

    /**
     * As a non-static inner class, each instance belongs to a CloudConfigService; the public
     * configAlias field tells handlers which alias was missing.
     */
    public class ConfigDoesNotExistException extends ApplicationException {
        public String configAlias;
        public ConfigDoesNotExistException(String configAlias) {
            this.configAlias = configAlias;
        }
    }

    public AbstractCloudConfig fromApplicationScope(String alias) {
        // A blank alias such as "  " is rejected before the application scope is consulted.
        if (alias.trim().isEmpty()) {
            throw new ValidationException(RB.getString(VendorCredentialService.class, "emptyServiceConfigAlias"));
        }
        Struct struct = null;
        ApplicationScope appScope = (ApplicationScope) FusionContext.getApplicationScope();
        // With no application scope, the method returns null, just as it does when no entry
        // matches, so callers must handle null.
        if(appScope == null)
            return null;

        // The application keeps its own list of config structs under CLOUDSERVICECONFIG, and
        // getStructFromList picks the one whose ALIAS entry equals alias. That struct is validated
        // the same way but never added to configSetting.
        List cloudServiceConfig = (List) appScope.getApplicationSettingsMap().get(CLOUD_SERVICE_CONFIG_LIST_KEY);

        struct = getStructFromList(cloudServiceConfig, ALIAS_KEY, alias);

        if (struct != null)
            return transformToCloudConfig(struct);
        else
            return null;
    }


    public AbstractCloudConfig transformToCloudConfig(Struct struct) {
        // An empty struct is rejected before the serviceName lookup.
        if (struct.isEmpty()) {
            throw new ValidationException(RB.getString(CloudConfigService.class, "emptyCloudConfigStruct"));
        }
        String serName = (String) struct.get(SERVICE_NAME);
        if ((serName == null)) {
            throw new ValidationException(RB.getString(CloudConfigService.class, "serviceNameAbsentInStruct"));
        }
        // The normalised name is written back into the caller's struct, which is why callers pass
        // copies they own.
        serName = serName.toUpperCase();

        struct.put(SERVICE_NAME, serName);
        CloudServiceName serviceName;
        try {
            // Example: "sqs" becomes "SQS" and then CloudServiceName.SQS. An unknown or empty name
            // makes valueOf throw IllegalArgumentException, and the message reports the name, or
            // "empty" when there is none.
            serviceName = CloudServiceName.valueOf(FieldTypecastUtil.INSTANCE.getStringProperty(serName).toUpperCase());
        } catch (IllegalArgumentException ex) {
            throw new ValidationException(
                    RB.getString(CloudConfigService.class, "invalidServiceName",
                    (serName != null && serName.length() > 0) ? serName : "empty")
            );
        }


        try {
            // Each service builds and checks its own config type from the struct, so the field
            // rules live in those services.
            switch (serviceName) {
                case S3:
                    return ServiceFactory.getS3Service().getServiceConfig(struct);
                case SNS:
                    return ServiceFactory.getSnsService().getSNSServiceConfig(struct);
                case SQS:
                    return ServiceFactory.getSqsService().getSQSServiceConfig(struct);
                case DYNAMODB:
                    return ServiceFactory.getDynamoDBService().getDynamoDBConfig(struct);
                case LAMBDA:
                    return ServiceFactory.getLambdaService(true).getLambdaServiceConfig(struct);
                case SERVICE_BUS:
                    return ServiceFactory.getServiceBusService().getServiceBusConfig(struct);
                case AZURE_BLOB:
                    return ServiceFactory.getAzureBlobService().getServiceConfig(struct);
                default:
                    // This branch is reached for a CloudServiceName constant with no case above.
                    throw new ValidationException(serviceName.name() + " : is not configured with CloudCofigService");

            }
        }catch (IllegalArgumentException ex){

             // A message naming maxNumberOfRetries is reworded to say numRetries, the key the user
             // writes under retryPolicy, before it is rethrown as ValidationException.
             String expMsg = ex.getMessage();
             if(expMsg.contains(CONDITIONS_MAX_NUMBER_OF_RETRIES))
                 expMsg = expMsg.replace(CONDITIONS_MAX_NUMBER_OF_RETRIES,NUM_RETRIES);
             throw new ValidationException(expMsg);
        }
    }

    /**
     * Merges newMap into oldMap in place, recursively. Keys found only in oldMap are kept. When
     * the old value is a Map, the new value is cast to Map and merged level by level; otherwise it
     * replaces the old value whole.
     */
    public void replaceOldValues(Map oldMap, Map newMap){
        Iterator<Map.Entry<String, Object>> itr = newMap.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, Object> entry = itr.next();
            String newKey = entry.getKey();
            if (oldMap.containsKey(newKey)) {
                Object oldVal = oldMap.get(newKey);
                // Non-map values, lists included, are replaced entirely rather than merged.
                if(!(oldVal instanceof Map)){
                    oldMap.replace(newKey,entry.getValue());
                }
                else{
                    replaceOldValues((Map)oldVal,(Map)entry.getValue());
                }
            }
            else{    // key does not present.
                // Keys new at this level are added as given, with nested maps included as they
                // are.
                oldMap.put(newKey,entry.getValue());
            }
        }
    }
}

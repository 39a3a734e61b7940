/*
 * Holds one shared registry mapping upper-cased file types to validators, seeded with the XML and
 * zip validators on first use. getValidator looks a type up regardless of case and returns a new
 * instance of the registered validator's class, so callers do not receive the registered object.
 * An unknown type gives null.
 */
package au.com.dranedex.Pdr.Batcher.Validator;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrFileValidatorFactory
{
    private static Logger logger = LoggerFactory.getLogger(pdrFileValidatorFactory.class);

    private Map<String, pdrFileValidatorInt> itsValidators = new HashMap<String, pdrFileValidatorInt>();
    
    private pdrFileValidatorFactory()
    {
        //Registor any additional validators we want to know about
        registorValidator(new pdrFileValidatorXml());
        registorValidator(new pdrFileValidatorZip());
    }

    private static class SingletonHolder
    {
        private static pdrFileValidatorFactory instance = new pdrFileValidatorFactory();
    }

    public static pdrFileValidatorFactory getInstance()
    {
        return SingletonHolder.instance;
    }
    
    public void registorValidator(pdrFileValidatorInt validator)
    {
        for (String fileType : validator.acceptFileTypes())
        {
            // A later validator that claims the same type replaces the earlier one in the map.
            itsValidators.put(fileType.toUpperCase(), validator);
        }
    }
    
    public pdrFileValidatorInt getValidator(String fileType) throws Exception
    {
        pdrFileValidatorInt validator = itsValidators.get(fileType.toUpperCase());
        if (validator!=null)
        {
            return validator.getClass().newInstance();
        }
        return null;
    }
    
}

package org.jpos.tcpay;

import java.io.FileInputStream;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.jpos.core.SimpleConfiguration;
import org.jpos.iso.ISOMsg;
import org.jpos.tcpay.factory.TransactionManagerFactory;
import org.jpos.tcpay.factory.TransactionProcessorFactory;
import org.jpos.tcpay.model.TxnBeanContainer;
import org.jpos.tcpay.service.ReversalMetrics;
import org.jpos.tcpay.service.ReversalService;
import org.jpos.tcpay.service.TransactionAuxUtils;
import org.jpos.transaction.Context;
import org.jpos.transaction.ContextConstants;
import org.jpos.transaction.TransactionParticipant;
import org.jpos.transaction.participant.EvaluateRules;
import org.jpos.util.AppLogger;

public class TransactionRouter {

        // Define supported fields for response messages
        int[] SUPPORTED_FIELDS = new int[] { 3, 4, 5, 9, 11, 12, 13, 22, 23, 24, 25, 37, 38, 39, 41, 42, 44, 49, 54, 55, 60, 62, 63 };
        
        private AppLogger logger = new AppLogger();
        
        // Auxiliary Services
        private final TransactionAuxUtils transactionAuxUtils = new TransactionAuxUtils();
        private final ReversalService reversalService = new ReversalService(transactionAuxUtils);
        private final ReversalMetrics reversalMetrics = new ReversalMetrics(transactionAuxUtils);
        private final EvaluateRules evaluateRules = new EvaluateRules();
        
        public TransactionRouter() {
            // Initialize EvaluateRules participant with configuration
            try {
                // Create configuration for EvaluateRules participant
                // Read endpoint from application.properties
                Properties props = new Properties();
                try (FileInputStream fis = new FileInputStream("cfg/application.properties")) {
                    props.load(fis);
                }
                String endpoint = props.getProperty("rules.engine.endpoint");
                
                SimpleConfiguration cfg = new SimpleConfiguration();
                cfg.put("endpoint", endpoint);
                cfg.put("timeout", "500");
                cfg.put("fail-mode", "OPEN");
                cfg.put("retry", "1");
                
                // Configure the EvaluateRules participant
                evaluateRules.setConfiguration(cfg);
                
                logger.log("EvaluateRules participant initialized successfully with endpoint: " + endpoint);
            } catch (Exception e) {
                logger.log("Failed to initialize EvaluateRules: " + e.getMessage());
                logger.exceptionLog(e);
            }
        }

        /**
         * Main method to handle the incoming ISO message. 
         * This method routes the message to the appropriate transaction processor.
         *
         * @param request the incoming ISO message
         * @return the response ISO message
         */
        public ISOMsg handleRequest(ISOMsg request) {
                TransactionProcessor transactionProcessor = TransactionProcessorFactory
                                .createTransactionProcessor(request, transactionAuxUtils, reversalService);

                try {
                        // Check and store the original request message in a bean container.
                        TxnBeanContainer txnBeanContainer = transactionProcessor.validateAndStoreRequest(request);
                        if (Objects.isNull(txnBeanContainer)) {
                                logger.log("Request validation failed");
                                return transactionProcessor.generateFailedMsg();
                        }

                        // Preprocess the request.
                        // 1. Validate the incoming message fields.
                        // 2. Process and test load requests and generate responses.
                        boolean preprocessResult = transactionProcessor.preprocess();
                        if (!preprocessResult) {
                                logger.log("Request validation failed");
                                return transactionProcessor.generateFailedMsg();
                        }

                        // Get the preprocess response, if it is not null, return it.
                        // This indicate their is some load/test request that has been processed.
                        ISOMsg preprocessResponse = transactionProcessor.getPreprocessResponse();
                        if (Objects.nonNull(preprocessResponse)) {
                                return preprocessResponse;
                        }

                        // Onboard the request.
                        boolean onboardResult = transactionProcessor.onboardRequest();
                        if (!onboardResult) {
                                logger.log("Request onboarding failed");
                                return transactionProcessor.generateFailedMsg();
                        }

                        // Check rules from rule engine BEFORE processing the transaction
                        logger.log("router.evaluateRules called");
                        Context rulesContext = new Context();
                        int rulesResult = evaluateRulesCheck(request, txnBeanContainer, rulesContext);
                        
                        // Populate rules data in metadata for receipt building
                        populateRulesDataInMetadata(txnBeanContainer, rulesContext);
                        
                        // Proceed only if the rules result has the prepared bit set
                        if (rulesResult != 0 && (rulesResult & TransactionParticipant.PREPARED) == TransactionParticipant.PREPARED) {
                            // Transaction allowed to proceed
                            logger.log("Rules evaluation completed: transaction allowed to proceed");
                        } else {
                            // Transaction declined based on rules evaluation
                            logger.log("Transaction declined by rules engine");
                            
                            // Set receipt metadata for declined messages before cleanup and failed message generation
                            transactionProcessor.setMetadataForDeclinedReceipt(txnBeanContainer.getMetaData());
                            
                            transactionProcessor.cleanupTransaction();
                            return transactionProcessor.generateFailedMsg();
                        }

                        // Process the transaction
                        ISOMsg acqResponse = transactionProcessor.processTransaction();
                        if (Objects.isNull(acqResponse)) {
                                logger.log("Request Processing failed");
                                transactionProcessor.cleanupTransaction();
                                return transactionProcessor.generateFailedMsg();
                        }

                        // Postprocess the request
                        ISOMsg postProcessResponse = transactionProcessor.postProcess();
                        if (!Objects.isNull(postProcessResponse)) {
                                return postProcessResponse;
                        }

                        logger.log("Request Postprocessing failed");
                        transactionProcessor.cleanupTransaction();
                        return transactionProcessor.generateFailedMsg();

                } catch (Exception e) {
                        logger.log("Exception while processing the txn: " + e.getMessage());
                        logger.exceptionLog(e);
                        transactionProcessor.cleanupTransaction();
                        return transactionProcessor.generateFailedMsg();
                }
        }


        /**
         * Main method to handle the incoming ISO message. 
         * This method routes the message to the appropriate transaction manager.
         *
         * @param request the incoming ISO message
         * @return the response ISO message
         */
        public ISOMsg handleRequestOld(ISOMsg request) {
                TransactionManager transactionManager = TransactionManagerFactory.createTransactionManager(request,
                                transactionAuxUtils, reversalService);
 
                try {
                        // Check And Validate The JPOS Message
                        boolean result = transactionManager.checkAndValidateRequest(request);
                        if (!result) {
                                logger.log("Request validation failed");
                                return generateErrorMsg(request);
                        }

                        // Onboard the request.
                        result = transactionManager.onboardRequest(request);
                        if (!result) {
                                logger.log("Request onboarding failed");
                                return generateErrorMsg(request);
                        }

                        // Process the transaction
                        ISOMsg response = transactionManager.processTransaction(request);
                        if (!Objects.isNull(response)) {
                                return response;
                        }

                        return generateErrorMsg(request);

                } catch (Exception e) {
                        logger.log("Exception while processing the txn: " + e.getMessage());
                        logger.exceptionLog(e);
                        transactionManager.cleanupTransaction();
                        return generateErrorMsg(request);
                }
        }

        private ISOMsg generateErrorMsg(ISOMsg request) {
                ISOMsg response = (ISOMsg) request.clone(SUPPORTED_FIELDS);
                try {
                        response.setMTI(request.getMTI());
                        // Remove sensitive card information
                        response.unset(new int[] { 2, 14, 35, 52, 55 });
                        // Set response MTI
                        response.setResponseMTI();
                } catch (Exception e) {
                        // Keep the cloned MTI if setting the response MTI fails
                }
                response.set(39, "96"); // System error
                return response;
        }

        /**
         * Evaluate rules using the integrated EvaluateRules participant
         */
        private int evaluateRulesCheck(ISOMsg request, TxnBeanContainer txnBeanContainer, Context ctx) {
            try {
                // Put the incoming request into the context as expected by EvaluateRules participant
                ctx.put(ContextConstants.REQUEST.toString(), request);
                
                // Use the current time as the transaction ID for this evaluation
                long txnId = System.currentTimeMillis();
                
                // Call the prepare method of the EvaluateRules participant
                int result = evaluateRules.prepare(txnId, ctx);
                
                // Log the result for debugging
                String decision = ctx.get("RULES_DECISION");
                String code = ctx.get("RULES_CODE");
                String message = ctx.get("RULES_MESSAGE");
                
                logger.log("Rules evaluation result - Decision: " + decision + ", Code: " + code + ", Message: " + message);
                
                return result;
                
            } catch (Exception e) {
                logger.log("Exception during rules evaluation: " + e.getMessage());
                logger.exceptionLog(e);
                
                // Default to allowing the transaction in case of exception
                return TransactionParticipant.PREPARED | TransactionParticipant.NO_JOIN | TransactionParticipant.READONLY;
            }
        }
        
        /**
         * Populate rules engine data in transaction metadata for receipt building
         * This method extracts merchant information, footer messages, and logos from the context
         * and adds them to the transaction metadata so they can be used in receipt generation
         * 
         * @param txnBeanContainer the transaction bean container containing metadata
         * @param ctx the context containing rules engine response data
         */
        private void populateRulesDataInMetadata(TxnBeanContainer txnBeanContainer, Context ctx) {
            if (txnBeanContainer == null || ctx == null) {
                return;
            }
            
            Map<String, Object> metaData = txnBeanContainer.getMetaData();
            if (metaData == null) {
                logger.log("MetaData is null, cannot populate rules data");
                return;
            }
            
            // Extract merchant information
            String merchantName = ctx.get("RULES_HEADER_MERCHANT_NAME");
            String merchantAddress = ctx.get("RULES_HEADER_MERCHANT_ADDRESS");
            String headerLogo = ctx.get("RULES_HEADER_LOGO");
            
            // Extract footer information
            String footerMessage = ctx.get("RULES_FOOTER_MESSAGE");
            String footerDescription = ctx.get("RULES_FOOTER_DESCRIPTION");
            String footerLogo = ctx.get("RULES_FOOTER_LOGO");
            
            // Add merchant information to metadata
            if (merchantName != null) {
                metaData.put("RULES_HEADER_MERCHANT_NAME", merchantName);
                logger.log("Added merchant name to metadata: " + merchantName);
            }
            
            if (merchantAddress != null) {
                metaData.put("RULES_HEADER_MERCHANT_ADDRESS", merchantAddress);
                logger.log("Added merchant address to metadata: " + merchantAddress);
            }
            
            if (headerLogo != null) {
                metaData.put("RULES_HEADER_LOGO", headerLogo);
                logger.log("Added header logo to metadata: " + headerLogo);
            }
            
            // Add footer information to metadata
            if (footerMessage != null) {
                metaData.put("RULES_FOOTER_MESSAGE", footerMessage);
                logger.log("Added footer message to metadata: " + footerMessage);
            }
            
            if (footerDescription != null) {
                metaData.put("RULES_FOOTER_DESCRIPTION", footerDescription);
                logger.log("Added footer description to metadata: " + footerDescription);
            }
            
            if (footerLogo != null) {
                metaData.put("RULES_FOOTER_LOGO", footerLogo);
                logger.log("Added footer logo to metadata: " + footerLogo);
            }
            
            // Also check for modelNameEnabled flag
            Object modelNameEnabled = ctx.get("RULES_MODEL_NAME_ENABLED");
            if (modelNameEnabled != null) {
                metaData.put("RULES_MODEL_NAME_ENABLED", modelNameEnabled);
                logger.log("Added model name enabled flag to metadata: " + modelNameEnabled);
            } else {
                metaData.put("RULES_MODEL_NAME_ENABLED", false);
                logger.log("Model name enabled flag not provided, defaulting to false");
            }
        }

        /**
         * Start-up: clean orphaned temp rows, then start the reversal health checks and metrics
         */
        public void startServices() {
                reversalService.cleanupOrphanedTransactions();
                reversalService.startHealthChecks();
                reversalMetrics.startPeriodicHealthChecks();
        }

        /**
         * Cleanup method to ensure all services are properly shutdown
         */
        public void shutdown() {
                try {

                        if (reversalService != null) {
                                reversalService.shutdown();
                        }
                        if (reversalMetrics != null) {
                                reversalMetrics.shutdown();
                        }
                        logger.log("TransactionRouter reversal services shutdown completed");
                } catch (Exception e) {
                        logger.log("Error during reversal services shutdown: " + e.getMessage());
                        logger.exceptionLog(e);
                }
        }
}

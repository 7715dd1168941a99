package ru.torteza.advplayer;

import java.io.File;

import javax.swing.JFrame;

import ru.torteza.app.configuration.SystemProp;

public interface AdvPlayer {
    /** Размер таймаута в мсек для работы главного цикла приложения */
    public static final int PERIOD = 100;
    /** Путь к рабочей папке с распакованными сайтами */    
    public static final String MEDIA_DIR =  
            SystemProp.getTerminalDir() + File.separator + "UnpackedSites";
    /** Имя логгера плеера */
    public static final String LOGGER_NAME = "adv-player";

    
    /** Создаёт отображаемый на экране фрейм
     * @return Фрейм, на который будет выводиться изображение 
     */
    public JFrame initFrame();

}
